package pe.telteza.visanet.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Asks for one location fix as soon as it is built and reports it once, on the main thread. The
 * last known fix is used when there is one. With no enabled provider, no location permission, or
 * the provider turned off while waiting, it reports empty coordinates so the caller does not wait
 * forever.
 */
public class GPSTracker implements LocationListener {

    public interface GetLocationInterface {
        void onUpdateLocation(String latitude, String longitude);
    }

    private final LocationManager locationManager;
    private final GetLocationInterface listener;
    /**
     * Guards the single report: any later fix or provider change is dropped.
     */
    private boolean reported;

    public GPSTracker(Activity activity, GetLocationInterface listener) {
        this.listener = listener;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        String provider = null;
        // GPS is preferred when both providers are on.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        if (provider == null) {
            report("", "");
            return;
        }

        try {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                // The listener is then called before the constructor returns.
                onLocationChanged(last);
            } else {
                // Zero time and distance put no limit on updates. The first one is reported and
                // the rest are removed.
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            report("", "");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        report(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Reports empty coordinates only if no fix was reported before.
        report("", "");
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private void report(String latitude, String longitude) {
        if (reported) {
            return;
        }
        reported = true;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        listener.onUpdateLocation(latitude, longitude);
    }
}
