package com.elvalio.itelmobiledialer.ims;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * One location fix: the last known one when there is one, else the next fix of the best enabled
 * provider.
 */
public final class LocationFetcher {

    public interface Callback {
        /** Null when no location can be had (no permission, no provider). */
        void onLocationResult(Location location);
    }

    @SuppressLint("MissingPermission")
    public void requestLocation(Context context, final Callback callback) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    callback.onLocationResult(last);
                    return;
                }
            }
            manager.requestSingleUpdate(new Criteria(), new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(location);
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
            }, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            callback.onLocationResult(null);
        }
    }
}
