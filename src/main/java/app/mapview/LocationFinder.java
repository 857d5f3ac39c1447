/*
 * Obtains a single device location for an Activity that implements LocationReadyCallback and
 * delivers it through onLocationReady. connect runs checkSettings, which first makes sure
 * fine-location permission is held. It then asks the settings client to check the request and,
 * once that task completes, calls requestLocation. requestLocation uses the cached location when
 * it is fresh and otherwise starts a one-shot high-accuracy update, whose result lands in
 * locationCallback. The static lastLocation and resolutionInProgress are shared by every instance;
 * resolutionInProgress is set while a settings resolution dialog is showing and cleared in
 * onActivityResult for request code 1001, and it stops connect from starting another check.
 */
package app.mapview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

import util.AppLogger;

public class LocationFinder implements LocationListener,
        ResultCallback<LocationSettingsResult> {
    private static final String TAG = AppLogger.makeLogTag(LocationFinder.class);
    private static boolean resolutionInProgress = false;
    /**
     * Most recent location seen by any instance. getLastLocation results replace it only when
     * non-null, while update results replace it as they arrive.
     */
    private static Location lastLocation = null;
    LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    private LocationSettingsRequest settingsRequest;
    private LocationCallback locationCallback;
    private LocationReadyCallback callback;
    private Activity activity;
    /**
     * The activity doubles as the callback target, so an activity that does not implement
     * LocationReadyCallback fails here with a ClassCastException naming it.
     */
    public LocationFinder(Activity activity) {
        try {
            this.callback = (LocationReadyCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LocationReadyCallback");
        }
        this.activity = activity;
        locationClient = LocationServices.getFusedLocationProviderClient(activity);

        locationRequest = new LocationRequest();
        locationRequest.setPriority(
                LocationRequest.PRIORITY_HIGH_ACCURACY);
        // One update per requestLocationUpdates call; after delivering it the client stops sending
        // updates.
        locationRequest.setNumUpdates(1);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Caches the fix in the shared static field before notifying, so later
                // getLastKnownLocation calls and other instances see it.
                lastLocation = locationResult.getLastLocation();
                callback.onLocationReady(lastLocation);
                super.onLocationResult(locationResult);
            }
        };
        // The settings request carries the same high-accuracy request, so the settings check
        // judges whether this exact request can be served.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    /**
     * A fix older than five minutes of wall-clock time counts as stale. At now = 1,000,000 ms the
     * cutoff is 700,000 ms, so a fix stamped 650,000 ms is stale and one stamped 800,000 ms is
     * not.
     */
    private boolean isStale(Location location) {
        long timeAgo = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5);
        return location.getTime() < timeAgo;
    }

    /**
     * Requests a location whatever the outcome of the settings check; neither the task's result
     * nor any failure is inspected.
     */
    private void onSettingsCheckComplete(Task<LocationSettingsResponse> task) {
        requestLocation();
    }

    /**
     * A null result keeps the previous cached value, and the callback is notified in either case,
     * with null when nothing has been cached yet.
     */
    private void onLastLocation(Location location) {
        if (location != null) {
            lastLocation = location;
        }
        callback.onLocationReady(lastLocation);
    }

    /**
     * Must be forwarded from the activity's own onActivityResult. Codes other than 1001 are
     * ignored, and a result code other than OK or CANCELED only clears the flag.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        // Check for the integer request code originally supplied to startResolutionForResult().
            if (requestCode == 1001) {
                resolutionInProgress = false;
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        AppLogger.info(TAG,
                                "Google Play Services user agreed to make required location settings change.");
                        // Settings now satisfy the request, so this goes straight to fetching a
                        // location without a second settings check.
                        requestLocation();
                        break;
                    case Activity.RESULT_CANCELED:
                        AppLogger.info(TAG,
                                "Google Play Services user chose not to make required location settings change.");
                        break;
                }
            }
    }

    /**
     * Without permission it asks for it with request code 2001 and stops. Nothing in this class
     * resumes afterwards, so a location is only fetched on a later connect or checkSettings call.
     */
    public void checkSettings() {
        if(ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_DENIED) {
            AppLogger.info(TAG, "Location permission denied");
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2001);
            return;
        }

        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(settingsRequest);
        // The completion listener fires for success and failure alike, so requestLocation runs in
        // both cases.
        task.addOnCompleteListener(t -> onSettingsCheckComplete(t));
    }

    public void connect() {
        if (!resolutionInProgress) {
            AppLogger.info(TAG, "Google Play Services connecting.");
            checkSettings();
        }
    }

    /**
     * Cancels any pending one-shot update, so locationCallback receives no further results.
     */
    public void disconnect() {
        AppLogger.info(TAG, "Google Play Services disconnecting.");
        locationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Returns the cached static lastLocation immediately. The getLastLocation query is
     * asynchronous, so its answer arrives later through onLastLocation, which updates the cache
     * and also notifies the callback. Without permission, only the cached value is returned.
     */
    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation() {
        if(ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                locationClient.getLastLocation().addOnSuccessListener(
                        location -> onLastLocation(location));
        }
        return lastLocation;
    }

    /**
     * A satisfied check goes to requestLocation, a resolvable one starts the system resolution
     * dialog, and an unfixable one is only logged.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                AppLogger.info(TAG,
                        "Google Play Services settings are satisfied.");
                requestLocation();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                AppLogger.info(TAG,
                        "Google Play Services are not satisfied.");
                // Set before the dialog starts, so connect calls made while it is showing do
                // nothing. The code 1001 must match the one checked in onActivityResult.
                resolutionInProgress = true;

                try {
                    status.startResolutionForResult(
                            activity,
                            1001);
                } catch (IntentSender.SendIntentException e) {
                    AppLogger.error(TAG,
                            "PendingIntent unable to execute.", e);
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                AppLogger.info(TAG,
                        "Google Play Services cannot be fixed.");
                break;
        }
    }

    /**
     * With a fresh cached fix, the callback is notified directly. With a null or stale fix and
     * permission granted, a single update is requested and delivered later by locationCallback.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation() {
        Location currentLocation = getLastKnownLocation();
        if(currentLocation == null || isStale(currentLocation)) {
            AppLogger.info(TAG, "Location is null or too old requesting update");
            if(ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                locationClient.requestLocationUpdates(locationRequest, locationCallback,
                        null);
                return;
            }
        }
        // Also reached when permission is missing, so a null or stale location can be passed to
        // the callback here.
        onLocationChanged(currentLocation);
    }

    @Override
    public void onLocationChanged(Location location) {
        AppLogger.info(TAG, "Google Play Services location changed:" + location);
        callback.onLocationReady(location);
    }

    /**
     * Implemented by the activity passed to the constructor; it receives every delivered location,
     * including null when none is known.
     */
    public interface LocationReadyCallback {
        void onLocationReady(Location location);
    }
}
