package pl.galrirex.tuit;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the last fix from any provider in lokalizacja (null until the first fix), read by @lokalizacja.
 */
public class MyLocationListener implements LocationListener {

    public static Location lokalizacja;

    public MyLocationListener() {
    }

    @Override
    public void onLocationChanged(Location location) {
        lokalizacja = location;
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
}
