package com.pelnobex.campusm.iaap.iaap_geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.iaap.ProductsDataModel;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects a location fix for the webview: checks permission and location settings, gathers
 * fused-provider updates for five seconds, then builds a state payload from the most accurate fix
 * seen.
 */
public class IaapGeoLocationHelper {

    /**
     * Request code for the settings resolution dialog; the activity result listener only reacts to
     * this code.
     */
    public static final int REQUEST_CODE_IAAP_LOCATION = 20001;
    cmApp app;
    Activity activity;
    FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    Location lastLocation;
    public LocationCallbackImpl mLocationCallBack;
    FragmentHolder.OnActivityResultListener resultListener;
    ProductsDataModel productsModel;
    WebView webView;

    public IaapGeoLocationHelper(Activity mActivity, cmApp app, WebView mWebView, ProductsDataModel productsModel) {
        this.app = app;
        this.webView = mWebView;
        this.activity = mActivity;
        this.productsModel = productsModel;
    }

    /**
     * Method to check if location is enabled on device
     */
    public void checkLocationSetting() {
        try {
            LocationRequest mLocationRequest = getLocationRequest();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);

            SettingsClient client = LocationServices.getSettingsClient(app.getApplicationContext());
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            // Listeners are tied to the activity, so they are dropped if the activity stops before
            // the settings check finishes.
            task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    //All location settings are satisfied. Initialize location callback
                    try {
                        // Report the waiting state; location updates are stopped after 5 sec
                        sendGeoStateToWebview(null, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startGoogleServiceLocationUpdates();
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Updates run for five seconds, then the stop task removes them and reports
                    // the best fix collected in that window.
                    handler.postDelayed(new StopLocationUpdatesTask(IaapGeoLocationHelper.this), 5000);
                }
            });
            // Resolvable failures show the system settings dialog; any other failure reports the
            // state without a location.
            task.addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (e instanceof ResolvableApiException) {
                        try {
                            // Removes the listener left by an earlier attempt, so one result does
                            // not start several rounds of updates.
                            if (resultListener != null) {
                                ((FragmentHolder) activity).removeOnActivityResultListener(resultListener);
                                resultListener = null;
                            }
                            // This must be registered before the resolution starts, or the
                            // activity result could arrive with no listener to handle it.
                            resultListener = new FragmentHolder.OnActivityResultListener() {
                                @Override
                                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                    if (requestCode == REQUEST_CODE_IAAP_LOCATION) {
                                        // If the user declines the settings change, nothing is
                                        // sent and no updates start.
                                        if (resultCode == Activity.RESULT_OK) {
                                            //Initializing location callback
                                            try {
                                                // Report the waiting state; location updates are stopped after 5 sec
                                                sendGeoStateToWebview(null, true);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            startGoogleServiceLocationUpdates();
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            // Does the same as StopLocationUpdatesTask, but as an
                                            // inline runnable.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    locationClient.removeLocationUpdates(mLocationCallBack);
                                                    try {
                                                        sendGeoStateToWebview(lastLocation, false);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, 5000);
                                        }
                                    }
                                }
                            };
                            ((FragmentHolder) activity).addOnActivityResultListener(resultListener);
                            // The cast is safe because the instanceof check above guards this
                            // branch.
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(activity, REQUEST_CODE_IAAP_LOCATION);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                    } else {
                        try {
                            sendGeoStateToWebview(null, false);
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Dbg.e("IaapGeoLocationHelper : checkLocationSetting : ", "" + e.getMessage());
        }
    }

    /**
     * Location request to retrieve current location
     *
     * @return the high accuracy location request, or null if it could not be created
     */
    public LocationRequest getLocationRequest() {
        LocationRequest mLocationRequest = null;
        try {
            // Intervals of zero ask for updates as fast as possible; this request is only used for
            // the settings check, not for the actual updates.
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(0);
            mLocationRequest.setFastestInterval(0);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } catch (Exception e) {
            Dbg.e("IaapGeoLocationHelper : getLocationRequest : ", "" + e.getMessage());
        }
        return mLocationRequest;
    }

    /**
     * Requests location permission if needed, then checks the location settings
     */
    public void handleGeoLocationCallback() {
        try {
            OnPermissionRequestListener onPermissionRequestListener = new OnPermissionRequestListener() {
                @Override
                public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                    // Reads only the first result, since exactly one permission is requested. An
                    // interrupted request gives an empty result, which counts as not granted.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkLocationSetting();
                    } else {
                        //We don't have location permission.
                        //build the state without a location
                        try {
                            sendGeoStateToWebview(null, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // A missing permission is requested through the host FragmentHolder, so the activity
            // must be a FragmentHolder or the cast throws and is only logged.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] permissionRequest = {Manifest.permission.ACCESS_FINE_LOCATION};
                FragmentHolder fragmentHolder = (FragmentHolder) activity;
                fragmentHolder.requestPermissions(permissionRequest, null, onPermissionRequestListener);
            } else {
                checkLocationSetting();
            }
        } catch (Exception e) {
            // The log tag names a different method from the one it is in.
            Dbg.e("IaapGeoLocationHelper : sendGeoLocationDataToWebview : ", "" + e.getMessage());
        }
    }

    /**
     * Callback method when we receive location using google service
     *
     * @param location the received location
     */
    public void onLocationChangedGoogleServiceCallback(Location location) {
        Dbg.i("Iaap Location  Update", "Long->" + location.getLongitude() + ", Lat->" + location.getLatitude() + ", Accuracy->" + location.getAccuracy());
        // The first fix of a round becomes the baseline, so the accuracy comparison below never
        // sees a null.
        if (lastLocation == null) {
            lastLocation = location;
        }
        // If the latest update is more accurate, then it becomes the current best location
        if (location.getAccuracy() < lastLocation.getAccuracy()) {
            lastLocation = location;
        }
    }

    /**
     * Builds the geo location state payload and hands it to the webview's page
     *
     * @param location the location to include, or null while waiting or without permission
     */
    public JSONObject sendGeoStateToWebview(Location location, boolean isWaiting) throws JSONException {
        JSONObject payload = new JSONObject();
        try {
            JSONObject configData = new JSONObject(this.productsModel.getProductConfig());
            payload.put("config", configData);
            payload.put("instanceId", String.valueOf(productsModel.getProductInstanceId()));
            payload.put("orgCode", cmApp.getOrgCode(app));
            JSONObject data = new JSONObject();
            data.put("waiting", isWaiting);
            data.put("timestamp", System.currentTimeMillis());
            // Without a location, zero coordinates are sent together with the waiting flag and
            // timestamp.
            if (location == null) {
                data.put("latitude", 0);
                data.put("longitude", 0);
            } else {
                // With a location, a new object replaces the one above, so the waiting flag and
                // timestamp are not included.
                data = new JSONObject();
                data.put("latitude", location.getLatitude());
                data.put("longitude", location.getLongitude());
                data.put("altitude", location.getAltitude());
                data.put("accuracy", location.getAccuracy());
                data.put("speed", location.getSpeed());
            }
            payload.put("geolocation", data);
            webView.evaluateJavascript("javascript:_mawiSetState(" + payload + ")", null);
        } catch (Exception e) {
            Dbg.e("IaapGeoLocationHelper : sendGeoStateToWebview : ", "" + e.getMessage());
        }
        return payload;
    }

    /**
     * Method to request location updates using Google Service
     */
    protected void startGoogleServiceLocationUpdates() {
        // These are the actual update parameters: a five-second interval with a one-second fastest
        // interval. In practice the five-second stop timer allows only a few fixes.
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        // Each round starts without a fix, so an earlier round's better fix is not reported again.
        lastLocation = null;
        try {
            // A new client and callback are created on each call, and the fields are overwritten, so
            // the updates of a round still running are removed first. Stop tasks always remove
            // whichever callback is current when they run.
            if (locationClient != null)
                locationClient.removeLocationUpdates(mLocationCallBack);
            locationClient = new FusedLocationProviderClient(app);
            mLocationCallBack = new LocationCallbackImpl();
            // Looper.myLooper() is the calling thread's looper; callers here run on the main
            // thread through task and activity callbacks.
            locationClient.requestLocationUpdates(locationRequest, mLocationCallBack, Looper.myLooper());
        } catch (SecurityException e) {
            Dbg.e("IaapGeoLocationHelper : startGoogleServiceLocationUpdates : ", "" + e.getMessage());
        }
    }

    class LocationCallbackImpl extends LocationCallback {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the newest fix in each batch is considered for the best location.
            onLocationChangedGoogleServiceCallback(locationResult.getLastLocation());
        }
    }

}
