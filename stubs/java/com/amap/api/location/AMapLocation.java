// Stand-in for the AMap location SDK (com.amap.api.location), whose served jar can't answer under
// this host (it asks Android for the GpsStatus APIs that SDK 35 no longer has): only the members
// this app calls.
package com.amap.api.location;

/** A fix with its address, or a failure: errorCode 0 is a fix, 12 a missing permission, 4 no address. */
public class AMapLocation {
    /**
     * Holds no coordinates, unlike the SDK's AMapLocation, which extends
     * android.location.Location.
     */
    private final int errorCode;
    private final String province;
    private final String city;

    AMapLocation(int errorCode, String province, String city) {
        this.errorCode = errorCode;
        this.province = province;
        this.city = city;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
