/*
 * Keeps the most recent device location in a static field that any code can read through
 * getLastLocation or getLastLocationFormatted, without binding. On creation it takes one of two
 * paths. With Google Play services it seeds the value from the fused client's last location,
 * builds a high-accuracy request, and starts updates only once the settings check succeeds.
 * Otherwise it seeds the value from the platform LocationManager's last known fixes and listens to
 * the network and GPS providers directly. A bound client reaches the instance through LocalBinder
 * and can register LocationServiceCallbacks to be handed a resolvable settings failure, and
 * onDestroy tears down whichever path onCreate chose.
 */
package sr.pago.sdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import sr.pago.sdk.utils.Logger;

/**
 * Location Service
 */
public class LocationUpdateService extends Service implements LocationListener    {
    /**
     * Key logger
     */
    private static final String TAG = "LocationUpdateService";
    /**
     * Last location received from the service
     */
    private static Location lastLocation;

    /**
     * Local binder for the service
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Location Service callback
     */
    private LocationServiceCallbacks locationServiceCallbacks;
    /**
     * Request settings for the location updates
     */
    private LocationRequest mLocationRequest;
    /**
     * Fused location object
     */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Callback for the locations
     */
    private LocationCallback mLocationCallback;
    /**
     * Interval for getting the location
     */
    public long UPDATE_INTERVAL_IN_MILLISECONDS = 30000;
    /**
     * Fastest interval for updates
     */
    public long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Whether Google Play services are available
     */
    private boolean hasPlayServices;
    /**
     * Location manager for the default way
     */
    LocationManager locationManager;

    /**
     * class that define de new binder
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service instance itself, so a client bound in the same process can
         * call setCallbacks or the start and stop methods directly.
         */
        public LocationUpdateService getService() {
            return LocationUpdateService.this;
        }
    }

    /**
     * Get the last location obtained
     *
     * @return Location
     */
    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Get the last location in string format
     *
     * @return String with the location data
     */
    public static String getLastLocationFormatted() {
        // Builds a one-line summary for logs; "NO_LOCATION" is returned until one of the paths has
        // stored a fix.
        if (lastLocation != null) {
            return "{ Provider: " + lastLocation.getProvider() + ", Lat: " + lastLocation.getLatitude() + ", Lon: " + lastLocation.getLongitude() + ", Accuracy: " + lastLocation.getAccuracy() + " }";
        } else {
            return "NO_LOCATION";
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, created together with the instance.
        return binder;
    }

    /**
     * Set the callbacks for the service events
     *
     * @param locationServiceCallbacks LocationServiceCallbacks
     */
    public void setCallbacks(LocationServiceCallbacks locationServiceCallbacks) {
        // The stored callbacks are read only when the asynchronous settings check fails, so they
        // must be set before that failure arrives to receive it; null is allowed, and the failure
        // is then dropped.
        this.locationServiceCallbacks = locationServiceCallbacks;
    }


    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logWarning(TAG, "onCreate");
        // The Play services result picks the path for the whole life of the instance;
        // hasPlayServices is read again in startLocationUpdates and onDestroy.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            Logger.logWarning(TAG, "Using G-play Services way");
            hasPlayServices = true;
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        lastLocation = location;
                        Logger.logWarning(TAG, "LastKnownLocation ->  lat: "+location.getLatitude()+" -> long: "+location.getLongitude()+" -> Provider: "+location.getProvider());
                        // 1000 * 60 * 30 = 1,800,000 ms, or thirty minutes; the value reaches only
                        // a LocationRequest built by a later createLocationRequest call, and the
                        // fastest interval is not recomputed from it.
                        UPDATE_INTERVAL_IN_MILLISECONDS = 1000 * 60 * 30;
                    }
                }
            });
            // The request must exist before checkDviceSettings, which adds it to the settings
            // request, and before startLocationUpdates, which passes it to the fused client.
            createLocationRequest();
            // Updates are not started here; they start from the settings check's success listener.
            checkDviceSettings();
        } else {
            Logger.logWarning(TAG, "Using generic way");
            hasPlayServices = false;
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Fall back through network, gps and passive providers
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Each provider is tried only when the one before it returned null; if all three
            // return null, lastLocation keeps whatever value an earlier instance stored, since the
            // field is static.
            if (location != null) {
                lastLocation = location;
            }else{
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    lastLocation = location;
                }else{
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (location != null) {
                        lastLocation = location;
                    }
                }
            }
            // On this path updates start at once, without any settings check.
            startLocationUpdates();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.logWarning(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service if its process is killed while the
        // service is started.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logWarning(TAG, "onDestroy");
        if(hasPlayServices) {
            stopLocationUpdates();
        } else {
            // Unregisters this listener from both providers that startLocationUpdates registered
            // it with.
            locationManager.removeUpdates(this);
        }
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates");
        if(hasPlayServices) {
            // Each call builds a new callback and replaces the field, so stopLocationUpdates
            // removes only the callback registered last.
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    // A result can carry several fixes; they are read in order, so the last
                    // non-null one in the list becomes lastLocation.
                    for (Location location : locationResult.getLocations()) {
                        if (location != null) {
                            Logger.logWarning(TAG, "lat: "+location.getLatitude()+" -> long: "+location.getLongitude()+" -> Provider: "+location.getProvider());
                            lastLocation = location;
                        }
                    }
                }
            };
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        } else {
            // A minimum time and distance of 0 ask each provider for every fix it produces; both
            // providers feed onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    public void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates");
        // The callback stays null until startLocationUpdates has run on the Play services path,
        // for example while the settings check has not yet succeeded, so then there is nothing to
        // remove.
        if(mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    protected void createLocationRequest() {
        Log.d(TAG, "createLocationRequest");
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        // With the default 30000 ms interval the fastest interval is 15000 ms, computed once when
        // the field is initialised.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void checkDviceSettings() {
        Log.d(TAG, "checkDviceSettings");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        // Success and failure listeners are registered on the same task, so only one of them runs
        // per check.
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Logger.logWarning(TAG, "onSuccess");
                startLocationUpdates();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.logWarning(TAG, "onFailure");
                // Only a ResolvableApiException can be handed on for the user to resolve; other
                // failures are logged, and updates then never start on this instance.
                if(e instanceof ResolvableApiException) {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    if(locationServiceCallbacks != null) {
                        locationServiceCallbacks.requestSettings(resolvable);
                    }
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // LocationManager calls this on the fallback path only; the fused path delivers its fixes
        // through mLocationCallback instead.
        if (location != null) {
            Logger.logWarning(TAG, "lat: "+location.getLatitude()+" -> long: "+location.getLongitude()+" -> Provider: "+location.getProvider());
            lastLocation = location;
        }
    }

    /**
     * Provider status and enable or disable events are only logged; lastLocation keeps its value
     * when a provider goes off.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.logWarning(TAG, "onStatusChanged");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.logWarning(TAG, "onProviderEnabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.logWarning(TAG, "onProviderDisabled");
    }
}
