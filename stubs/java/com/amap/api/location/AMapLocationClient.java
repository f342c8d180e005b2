// Stand-in for the AMap location SDK (com.amap.api.location), whose served jar can't answer under
// this host (it asks Android for the GpsStatus APIs that SDK 35 no longer has): only the members
// this app calls.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reads Android's location: the last known fix of the GPS or network provider, else the next one
 * they report; with needAddress the fix is turned into a province (admin area) and city (locality)
 * by Android's Geocoder, off the main thread. The listener hears it on the main thread.
 */
public class AMapLocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        if (started) return;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            deliver(new AMapLocation(12, null, null));
            return;
        }
        started = true;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                report(last);
                if (option.isOnceLocation()) return;
            }
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Asks every 1000 ms whatever the option's interval, while the SDK's client follows
            // the option. A provider that is off at this point is never asked later.
            if (manager.isProviderEnabled(provider)) manager.requestLocationUpdates(provider, 1000, 0, updates, Looper.getMainLooper());
        }
    }

    public void stopLocation() {
        started = false;
        manager.removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void report(final Location location) {
        if (option.isOnceLocation()) stopLocation();
        if (!option.isNeedAddress()) {
            deliver(new AMapLocation(0, null, null));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AMapLocation result = new AMapLocation(4, null, null);
                try {
                    // Addresses come from Android's Geocoder in the Chinese locale, where the SDK
                    // takes them from AMap's own service; when Geocoder finds none, error 4
                    // follows.
                    List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found != null && !found.isEmpty())
                        result = new AMapLocation(0, found.get(0).getAdminArea(), found.get(0).getLocality());
                } catch (IOException | IllegalArgumentException e) {
                    // no address: reported as error 4
                }
                deliver(result);
            }
        }).start();
    }

    private void deliver(final AMapLocation location) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onLocationChanged(location);
            }
        });
    }
}
