/*
 * Keeps one process-wide best-known device location and forwards each improvement to registered
 * listeners. The starting value is the best last-known fix across all providers, or a fixed
 * fallback if none exists. requestUpdates and removeUpdates call increase and decrease on a Lock,
 * which reports back through onLock and onUnlock. Those callbacks register this object with the
 * network and GPS providers and later remove it. Each incoming fix is judged by isBetterLocation;
 * an accepted fix replaces currentLocation and is passed to listeners.
 */
package com.zenvavo.common.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.zenvavo.common.util.Lock;

import java.util.LinkedList;
import java.util.List;

public class LocationProvider implements LocationListener, Lock.OnLockChangedListener {

    private static final String TAG = LocationProvider.class.getSimpleName();

    private LocationManager manager;
    private List<LocationListener> listeners;

    private Location currentLocation;

    private Lock managerLock;

    /**
     * 5 * 60 * 1000 = 300000 ms between updates; together with the distance of 100 metres, it is
     * passed to requestLocationUpdates for both providers.
     */
    private int minUpdateTime = (5 * 60 * 1000);

    private int minUpdateDistance = 100;

    /**
     * When false, isBetterLocation accepts every new fix.
     */
    private boolean betterLocationFilter = true;

    private static LocationProvider locationProvider;

    private LocationProvider(Context context) {
        // The passed context is not kept; only the location manager from the application context
        // is stored.
        manager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        listeners = new LinkedList<LocationListener>();
        managerLock = new Lock();
        managerLock.setOnLockChangedListener(this);
        initializeCurrentLocation();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; on later calls the
     * context argument is ignored.
     */
    public static synchronized LocationProvider getInstance(Context context) {
        if (locationProvider == null) {
            locationProvider = new LocationProvider(context);
        }
        return locationProvider;
    }

    private void initializeCurrentLocation() {
        List<String> providers = manager.getAllProviders();

        // The first non-null fix always wins, because currentLocation is still null and
        // isBetterLocation returns true for a null current fix.
        for (String provider : providers) {
            Location location = this.manager.getLastKnownLocation(provider);
            if (location != null && isBetterLocation(currentLocation, location)) {
                currentLocation = location;
            }
        }
        Log.d(TAG, "Current location: " + currentLocation);
        if (currentLocation == null) {
            currentLocation = new Location(LocationManager.PASSIVE_PROVIDER);
            // Fallback location with the lowest possible quality, so any real
            // fix is preferred by isBetterLocation
            currentLocation.setLatitude(48.208174);
            currentLocation.setLongitude(16.373819);
            // With time 0, any real fix stamped after 120000 ms counts as significantly newer and
            // replaces this fallback.
            currentLocation.setTime(0);
            currentLocation.setAccuracy(Float.MAX_VALUE);
            Log.d(TAG, "Current location still null reverting to default.");
        }
    }

    public void requestUpdates() {
        // Callers should balance each requestUpdates with a removeUpdates, since only the Lock's
        // state decides when updates start and stop.
        managerLock.increase();
    }

    public void removeUpdates() {
        managerLock.decrease();
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public boolean addListener(LocationListener locationListener) {
        boolean added = false;
        // Duplicates are detected with equals through contains; the return value says whether the
        // listener was added.
        if (!listeners.contains(locationListener)) {
            listeners.add(locationListener);
            added = true;
        }
        return added;
    }

    public boolean removeListener(LocationListener locationListener) {
        return listeners.remove(locationListener);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: Provider: " + location.getProvider() + " Lng: " + location.getLongitude() + " Lat: "
                + location.getLatitude() + " Accuracy: " + location.getAccuracy() + " Time: " + location.getTime() / 1000);
        boolean isBetterLocation = isBetterLocation(getCurrentLocation(), location);
        if (isBetterLocation) {
            Log.d(TAG, "Updating better location.");
            currentLocation = location;
            // Listeners receive only accepted fixes, in the order they were added.
            for (LocationListener listener : listeners) {
                listener.onLocationChanged(location);
            }
        } else {
            // A rejected fix still moves the kept fix's time to now, which is the same object
            // getCurrentLocation returns. A later fix must then be more than 120000 ms newer than
            // this refreshed time to win on time alone.
            currentLocation.setTime(System.currentTimeMillis());
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Determines whether one Location reading is better than the current
     * Location fix
     * 
     * @param location
     *            The new Location that you want to evaluate
     * @param currentBestLocation
     *            The current Location fix, to which you want to compare the new
     *            one
     */

    protected boolean isBetterLocation(Location currentBestLocation, Location location) {
        // Starts true, so a null current fix or a disabled filter accepts the new fix unchanged.
        boolean betterLocation = true;
        if (currentBestLocation != null && betterLocationFilter) {

            // Positive when the new fix is newer; 120000 ms is the two-minute window used on both
            // sides.
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > 120000L;
            boolean isSignificantlyOlder = timeDelta < -120000L;
            boolean isNewer = timeDelta > 0;

            // Check whether the new location fix is within 2 minutes of the old
            // location
            if (isSignificantlyNewer) {
                // If it's been more than two minutes since the current
                // location, use the new location
                // because the user has likely moved
                betterLocation = true;
            } else if (isSignificantlyOlder) {
                // If the new location is more than two minutes older, it must
                // be worse
                betterLocation = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                        .getAccuracy());
                // Accuracy is a radius in metres, so a positive delta means the new fix is worse.
                // The int cast truncates: a delta of 0.7 becomes 0, so the fix is neither more nor
                // less accurate.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Example: a fix 30 s newer with accuracy 100 against 40 gives a delta of 60. It
                // is accepted only if it comes from the same provider; with accuracy 150 (delta
                // 110) it is rejected.
                boolean isSignificantlyLessAccurate = accuracyDelta > 100;
                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());
                // Determine location quality using a combination of timeliness
                // and accuracy
                betterLocation = (isMoreAccurate) ? true : (isNewer && !isLessAccurate) ? true
                        : (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) ? true
                                : false;

            }
        }
        return betterLocation;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe comparison, so two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


    @Override
    public void onLock() {
        // Each provider present on the device is registered separately with this object as
        // listener, so fixes from both arrive in onLocationChanged. A failed registration is
        // logged and the other provider is still tried.
        List<String> providers = manager.getAllProviders();
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            try {
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minUpdateTime,
                        minUpdateDistance, this);
            } catch (Exception e) {
                Log.e(TAG, "Provider not loaded", e);
            }
        }
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            try {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minUpdateTime,
                        minUpdateDistance, this);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Provider not loaded", e);
            }
        }
        Log.d(TAG, "[network] enabled: " + manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) +
                " [gps] enabled: " + manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    @Override
    public void onUnlock() {
        Log.d(TAG, "Removing gps location listener!");
        // One call removes both the network and the GPS registration, since both used this
        // listener.
        manager.removeUpdates(this);
    }

}
