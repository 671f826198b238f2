/*
 * Keeps one shared fused-location client from Google Play services, stores the latest fix and
 * turns that fix into a country code through a Geocoder. buildGoogleApiClient must run first: it
 * stores the context, timing settings and callback, builds the LocationRequest and starts
 * connecting, and onConnected then either keeps a recent cached fix or asks for updates.
 * onLocationChanged stores the new fix, calls the stored callback and removes the updates, so
 * updates stop after the first fix arrives. getMccExternal blocks its caller while a worker thread
 * waits for mLastLocation and geocodes it, handing the result back through lastMcc and waitObject.
 */
package com.oblezo.android.pico.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ixlator.android.media.mccUtils.MccTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ACLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener , LocationListener {

    private static final String TAG = "ACLocationManager";
    /**
     * Null until a fix arrives; onConnected sets it back to null when the cached fix is too old,
     * and the getMccExternal worker polls it from another thread.
     */
    private Location mLastLocation;
    public GoogleApiClient mGoogleApiClient;
    private Context context;
    /**
     * Created lazily by getInstance; onConnected and startLocationUpdates register getInstance()
     * as the listener, so replacing it through setInstance changes which object receives fixes.
     */
    private static ACLocationManager instance = null;
    private ACLocationManagerWrapper.LocationUpdatedCallback callback;
    /**
     * Age limit for a fix in milliseconds: 60 * 60 * 1000 = 3,600,000 by default, replaced by
     * buildGoogleApiClient.
     */
    private int validLocationTime = 60 * 60 * 1000; //Default 1 hour
    /**
     * The getMccExternal worker sleeps this many milliseconds per try and gives up once its
     * counter passes locationWaitRetryNumber; with 500 and 20 the counter reaches 21 after 21
     * sleeps, so it waits about 10.5 seconds.
     */
    private int locationWaitIntervalTime = 500;
    private int locationWaitRetryNumber = 20;

    public LocationRequest mLocationRequest;

    private ACLocationManager() {
        Log.d(TAG, "Constructor");
    }

    /**
     * Not synchronized, so the first calls should come from a single thread or two instances could
     * be made.
     */
    public static ACLocationManager getInstance() {
        if (instance == null) {
            instance = new ACLocationManager();
        }
        return instance;
    }

    public static void setInstance(ACLocationManager locationManager) {
        instance = locationManager;
    }

    /**
     * True as soon as buildGoogleApiClient has built the client, whether or not the connection has
     * succeeded.
     */
    public synchronized boolean isInitialized() {
        return (mGoogleApiClient != null);
    }

    /**
     * The request asks for high-accuracy fixes every 5000 ms and at most one per 1000 ms.
     * connect() returns at once, so true means only that the client was built and a connection was
     * started; onConnected or onConnectionFailed follows later. Calling this again replaces the
     * client, the request and the stored settings.
     */
    public synchronized boolean buildGoogleApiClient(Context context, int validLocationTime, int locationWaitIntervalTime, int locationWaitRetryNumber, ACLocationManagerWrapper.LocationUpdatedCallback cb) {
        Log.d(TAG, "Building google API client");
        this.context = context;
        this.callback = cb;

        this.validLocationTime = validLocationTime;
        this.locationWaitIntervalTime = locationWaitIntervalTime;
        this.locationWaitRetryNumber = locationWaitRetryNumber;

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(1000);

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        boolean res = false;
        if(mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            res = true;
        }

        return res;
    }

    /**
     * Failure and suspension are only logged; mLastLocation and any running updates are left as
     * they were.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended");
    }

    /**
     * With permission, a fresh cached fix is kept, and a missing or stale one leads to a request
     * for updates that ends in onLocationChanged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        final boolean locPermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION);

        Log.d(TAG, "onConnected");
        // Without location permission the cached fix is not read and no updates are requested, so
        // mLastLocation keeps whatever it held before.
        if (locPermission) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        // The else branch also runs when permission is missing, which then only tests the
        // previously held fix.
        if (mLastLocation == null && locPermission) {
            //start update locations
            LocationServices.FusedLocationApi.requestLocationUpdates(getInstance().mGoogleApiClient, getInstance().mLocationRequest,
                    getInstance());
        } else {
            if(lastLocationIsValid()) {
                Log.d(TAG, " latitude = " + String.valueOf(mLastLocation.getLatitude()));
                Log.d(TAG, "mLastLocation longitude= " + String.valueOf(mLastLocation.getLongitude()));
                Log.d(TAG, "last location was received in last minute, this should be OK");
            } else {
                Log.d(TAG, "last location was not received in last minute, request location updated");
                // Clearing the stale fix makes the getMccExternal worker wait for a new one
                // instead of geocoding an old position.
                mLastLocation = null;
                if (locPermission) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(getInstance().mGoogleApiClient, getInstance().mLocationRequest,
                            getInstance());
                }
            }
        }
    }

    /**
     * A null fix always gives false. Otherwise it returns true only when the current time is at or
     * before the fix time plus validLocationTime.
     */
    public boolean lastLocationIsValid() {
        if(mLastLocation!=null) {
            long currentTime = System.currentTimeMillis();
            // For example, a fix stamped 1,000,000 ms with the default limit gives 4,600,000, so
            // the fix counts as valid while the clock reads 4,600,000 or less.
            long newtime = mLastLocation.getTime() + validLocationTime;
            Log.d(TAG, "currentTime = " + currentTime);
            Log.d(TAG, "newtime = " + newtime);
            return currentTime <= newtime;
        } else {
            return false;
        }
    }

    /**
     * Returns true whenever the client is connected, even if handler is null or permission is
     * missing and nothing is requested; the request itself runs later on the handler's thread.
     */
    public boolean startLocationUpdates( final Handler handler) {
        // Permission is read here on the calling thread, so the posted task acts on this earlier
        // result.
        final boolean locPermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION);
        boolean res = false;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Log.d(TAG, "startLocationUpdates: requestLocationUpdates = ");
            if(handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (locPermission) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(getInstance().mGoogleApiClient, getInstance().mLocationRequest,
                                    getInstance());
                        }
                    }
                });

            }
            res = true;
        } else {
            Log.d(TAG, "startLocationUpdates: mGoogleApiClient  = null or not connected");
        }
        return res;
    }

    private void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,  this);
    }

    /**
     * Each delivered fix replaces mLastLocation, runs the callback given to buildGoogleApiClient
     * and then unregisters this listener, so another fix needs a new request.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        Log.d(TAG, "onLocationChanged latitude = " + String.valueOf(mLastLocation.getLatitude()));
        Log.d(TAG, "onLocationChanged longitude= " + String.valueOf(mLastLocation.getLongitude()));
        if(callback != null) {
            callback.locationUpdated();
        }
        stopLocationUpdates();
    }

    /**
     * mccResult receives the value from MccTable.countryCodeForCC, NO_COUNTRY_FOUND when the
     * geocoder returns no address, or null when no fix arrives in time or geocoding throws
     * IOException.
     */
    private interface IMccCallBack
    {
        static public final String NO_COUNTRY_FOUND = "NO_COUNTRY_FOUND";

        public void mccResult(String mcc);
    }
    /**
     * Monitor shared by the worker thread and the caller of getMccExternal for handing over the
     * result.
     */
    private Object waitObject = new Object();

    /**
     * Last value passed to mccResult; getMccInternal returns it with no geocoding, null before any
     * lookup has finished.
     */
    private String lastMcc = null;
    public String getMccInternal() {
        return lastMcc;
    }

    /**
     * Blocks the calling thread until the worker reports, which can take the whole location wait
     * plus the geocoder lookup.
     */
    public String getMccExternal() {
        // A one-element array lets the anonymous callback set a flag the method can read; it is
        // set under waitObject, and the wait loop checks it so a notify sent before the wait
        // starts is not lost.
        final boolean[] done = new boolean[1];
        IMccCallBack cb = new IMccCallBack() {
            @Override
            public void mccResult(String mcc) {
                Log.d(TAG, "mccResult : " + mcc);
                lastMcc = mcc;
                synchronized (waitObject) {
                    done[0] = true;
                    waitObject.notify();
                }
            }
        };

        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                // A fix that already exists is used at once, with no wait and no age check.
                if(mLastLocation == null) {
                    int counter = 0;
                    Log.d(TAG, "getmcc internal last location is null, start waiting");
                    while (mLastLocation == null) {
                        Log.d(TAG, "getmcc internal last location is null, still waiting");
                        counter++;
                        try {
                            Thread.sleep(locationWaitIntervalTime);
                        } catch (InterruptedException e) {
                        }
                        if (counter>locationWaitRetryNumber) break;
                    }
                    if(mLastLocation==null) {
                        Log.d(TAG, "getmcc internal last location is null");
                        cb.mccResult(null);
                        return;
                    }
                    Log.d(TAG, "getmcc internal last location is not null");
                }
                // The address is looked up in the device's default locale, asking for at most one
                // result.
                Geocoder gcd = new Geocoder(context, Locale.getDefault());
                try
                {
                    List<Address> addresses = gcd.getFromLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(), 1);
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);

                        String cc               = address.getCountryCode();
                        String countryName      = address.getCountryName();
                        Log.d(TAG, "Country = " + countryName);
                        Log.d(TAG, "Country code = " + cc);
                        // The two-letter country code from the address is passed to
                        // MccTable.countryCodeForCC and whatever it returns is reported unchanged.
                        String mcc= MccTable.countryCodeForCC(cc);
                        Log.d(TAG, "MCC = " + mcc);
                        cb.mccResult(mcc);
                    } else {
                        cb.mccResult(IMccCallBack.NO_COUNTRY_FOUND);
                        Log.d(TAG, "No country found!");
                    }

                }
                catch (IOException e) {
                    Log.e(TAG, "oops: " + e.getMessage());
                    cb.mccResult(null);
                }
            }
        });
        t.start();
        // An interrupt ends the wait early, and the method then returns whatever lastMcc holds at
        // that moment, possibly a value from an earlier call.
        synchronized (waitObject)
        {
            try
            {
                while (!done[0]) {
                    waitObject.wait();
                }
            }
            catch (InterruptedException e)
            {
            }
        }

        return lastMcc;
    }

    /**
     * Missing permission always gives false. From KitKat on, the secure LOCATION_MODE setting
     * decides, and a missing setting keeps the OFF default and gives false; before that, either
     * the GPS or the network provider being on gives true. The context comes from AndroidAdapter,
     * not the field set by buildGoogleApiClient.
     */
    public boolean isLocationEnabled() {
        boolean res = false;
        final boolean locPermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION);
        if(!locPermission) {
            Log.d(TAG, "no location permission");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int locationMode = Settings.Secure.LOCATION_MODE_OFF;
                try {
                    locationMode = Settings.Secure
                            .getInt(AndroidAdapter.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                    Log.d(TAG, "locationMode: " + locationMode);
                } catch (Settings.SettingNotFoundException e) {
                    Log.d(TAG, "oops: " + e.getMessage());
                }
                res = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
            } else {
                LocationManager locationManager = (LocationManager) AndroidAdapter.getContext()
                        .getSystemService(Context.LOCATION_SERVICE);
                if ((locationManager != null) && ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) ||
                        (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))) {
                    res = true;
                }
            }
        }
        return res;
    }


}
