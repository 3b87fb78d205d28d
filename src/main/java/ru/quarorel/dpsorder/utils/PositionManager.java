package ru.quarorel.dpsorder.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.MainApplication_;

/**
 * The device position for sorting restaurants by distance. Asking for the location starts
 * listening for updates (when the app holds a location permission); every new fix is saved
 * through Settings and announced with a POSITION_CHANGED broadcast. stop() ends the updates.
 * Without a fix of its own it answers with the last saved one, if that is under an hour old.
 */
public class PositionManager {

    /**
     * Broadcast action sent inside the app whenever a new position arrives.
     */
    public static final String POSITION_CHANGED = BuildConfig.APPLICATION_ID + ".POSITION_CHANGED";

    /**
     * Updates are asked for at most once a minute or every 100 metres.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 100;

    private static PositionManager mInstance;

    private final Context mContext;
    private Location mLocation;
    private boolean mListening = false;
    private boolean mAsked = false;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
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

    private PositionManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PositionManager getInstance() {
        if (mInstance == null)
            mInstance = new PositionManager(MainApplication_.getInstance().getApplicationContext());

        return mInstance;
    }

    /**
     * The newest known position, or null when there is none yet (or no permission).
     */
    @Nullable
    public synchronized Location getLocation() {
        start();

        if (mLocation != null)
            return mLocation;

        return Settings.getLastLocation();
    }

    /**
     * Distance in kilometres from the current position to the given point. Throws
     * IllegalStateException when no position is known.
     */
    public float getDistanceFrom(float latitude, float longitude) {
        Location location = getLocation();
        if (location == null)
            throw new IllegalStateException("No position known");

        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
        return results[0] / 1000f;
    }

    /**
     * Stops listening for updates. The last position is kept.
     */
    public synchronized void stop() {
        if (!mListening)
            return;

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null)
            locationManager.removeUpdates(mListener);

        mListening = false;
    }

    /**
     * Asks once for the location permissions, unless one is held. A grant takes effect when the
     * list resumes, as the permission dialog closes.
     */
    public synchronized void askPermission(Activity activity) {
        if (mAsked || hasPermission())
            return;

        mAsked = true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Listens for updates, when permitted; each new position is broadcast as POSITION_CHANGED.
     */
    public synchronized void start() {
        if (mListening || !hasPermission())
            return;

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return;

        try {
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider))
                    continue;

                Location lastKnown = locationManager.getLastKnownLocation(provider);
                if (lastKnown != null && (mLocation == null || lastKnown.getTime() > mLocation.getTime()))
                    mLocation = lastKnown;

                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, mListener, Looper.getMainLooper());
                mListening = true;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.w("DPSO", e);
        }

        if (mLocation != null)
            Settings.setLastLocation(mLocation);
    }

    private void updateLocation(@NonNull Location location) {
        synchronized (this) {
            mLocation = location;
        }
        Settings.setLastLocation(location);

        Intent intent = new Intent(POSITION_CHANGED);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
}
