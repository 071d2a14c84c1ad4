// Stand-in for Google Play services' location API (no Play services app here): hands each request
// on to Android's own LocationManager, which delivers GPS fixes on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener gps = listener::onLocationChanged;
            LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            // Fixes always go to the main looper here, whereas Play services delivers them on the
            // caller's looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, gps, Looper.getMainLooper());
            client.addLocationUpdates(gps);
        }
    }
}
