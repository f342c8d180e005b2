// Stand-in for the AMap location SDK (com.amap.api.location), whose served jar can't answer under
// this host (it asks Android for the GpsStatus APIs that SDK 35 no longer has): only the members
// this app calls.
package com.amap.api.location;

public class AMapLocationClientOption {

    /** Hight_Accuracy asks both the GPS and the network provider. */
    public enum AMapLocationMode {
        /**
         * This stub's enum has only Hight_Accuracy, while AMap's also has Battery_Saving and
         * Device_Sensors.
         */
        Hight_Accuracy
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean onceLocation;
    private boolean needAddress = true;

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
    }

    /** One fix, then the client stops. */
    public boolean isOnceLocation() {
        return onceLocation;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    /** Whether a fix carries its province and city. */
    public boolean isNeedAddress() {
        return needAddress;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
