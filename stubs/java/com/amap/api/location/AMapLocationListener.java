// Stand-in for the AMap location SDK (com.amap.api.location), whose served jar can't answer under
// this host (it asks Android for the GpsStatus APIs that SDK 35 no longer has): only the members
// this app calls.
package com.amap.api.location;

/** Hears the fixes (and the failures) of an AMapLocationClient. */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
