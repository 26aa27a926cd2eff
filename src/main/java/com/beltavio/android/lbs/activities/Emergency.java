/*
 * An emergency screen that shows the device's current position and a compass heading, and lets the
 * user call an emergency number, optionally sending an SMS with the position first. Position data
 * comes from a GoogleApiClient: onStart connects, onConnected reads the last known fix and starts
 * updates, and onLocationChanged stores each fix in lastLocation and refreshes the views.
 * buildLocationText later reads that same lastLocation and address for the SMS. The locationDenied
 * flag is shared by all of these paths: it blocks new location requests and empties the location
 * part of the SMS. Calls pass through airplane-mode and permission checks, and permission answers
 * come back through onRequestPermissionsResult, which reopens the dialog.
 */
package com.beltavio.android.lbs.activities;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.telephony.SmsManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is itself the listener for sensor events, permission results, API client callbacks
 * and fused location updates, so each registration of `this` routes those events back into this
 * class.
 */
public class Emergency extends Activity implements SensorEventListener, ActivityCompat.OnRequestPermissionsResultCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * getClass() returns the runtime class, so a subclass logs under its own name.
     */
    final String TAG = getClass().getSimpleName();

    // EXTRA DATA
    private final String emergencyNumber = "112";

    // DEFAULT DATA
    private final String defaultSmsNumber = null;
    private final String emptyText = "";
    /**
     * Used both as the default SMS line separator and for line breaks in dialog text.
     */
    private final String newLine = "\n";

    // OTHER
    private final int unsetValue = -1;

    // request codes
    private final int locationPermissionRequestCode = AppHelper.nextId();
    /**
     * The request codes are drawn from AppHelper.nextId() when the instance is built.
     * onActivityResult and onRequestPermissionsResult tell results apart only by comparing against
     * these fields, so they must stay distinct. This code and airplaneRequestCode are
     * package-visible rather than private.
     */
    final int locationSettingsRequestCode = AppHelper.nextId();
    private final int callRequestCode = AppHelper.nextId();
    private final int callPermissionRequestCode = AppHelper.nextId();
    private final int smsPermissionRequestCode = AppHelper.nextId();
    final int airplaneRequestCode = AppHelper.nextId();

    // fast location refresh rate
    private final int minIntervalMillis = (int) DateUtils.SECOND_IN_MILLIS * 5;
    /**
     * 5 s and 120 s. startLocationUpdates grows the interval from the minimum toward this cap.
     */
    private final int maxIntervalMillis = (int) DateUtils.MINUTE_IN_MILLIS * 2;
    private final int maxAttempts = 10;
    /**
     * Grows by 11500 ms on every startLocationUpdates call that finds a connected client: 16500,
     * 28000, … 5000 + 11500·n. At n = 10 it is exactly 120000 ms, which is not above the cap, so a
     * restart is still scheduled. At n = 11 it is clamped back to 120000 ms.
     */
    private int currentIntervalMillis = minIntervalMillis;

    // DEFAULT EMERGENCY DATA
    protected String telephoneNumber = this.emergencyNumber;
    /**
     * Replaced in onCreate from resources. A null or empty value makes onResume mark SMS as
     * unavailable.
     */
    protected String smsNumber = defaultSmsNumber;

    // SMS AVAILABILITY
    boolean smsAvailable = false;

    // EMERGENCY AID APPEARANCE DATA
    protected String defaultAddress = "";
    /**
     * Joins the SMS lines and is also the first separator trimToLength cuts at. It is passed to
     * String.split, so it is read as a regular expression there.
     */
    protected String lineSeparator = newLine;
    protected final String listSeparator = ",";
    /**
     * A limit in SMS parts, not characters: trimToLength compares it against countSmsParts. Any
     * value of zero or less makes buildSmsText skip trimming entirely.
     */
    protected int maxMessageLength = -1;

    // User denied to activate location related functionalities
    boolean locationDenied = false;

    // Alert is currently showing
    boolean gpsDialogShowing = false;

    GoogleApiClient apiClient = null;
    /**
     * Null means there is no fix. stopLocationUpdates clears the position views only in that case,
     * so otherwise the last fix stays on screen.
     */
    Location lastLocation = null;
    String address = null;
    long lastFixTimeMillis = -1;

    // COMPASS DATA AND VIEWS

    // North arrow
    private ImageView northArrow = null;
    private TextView degreeView = null;

    /**
     * Latest raw reading from each sensor. The ready flags stay false until that sensor has
     * delivered at least once, and no orientation is computed before both are set.
     */
    private float[]
            accelerometerValues = new float[3],
            magnetometerValues = new float[3];
    private boolean
            accelerometerReady = false,
            magnetometerReady = false;

    /**
     * A 3×3 rotation matrix, and azimuth, pitch and roll in radians as filled by
     * SensorManager.getOrientation.
     */
    private float[]
            rotationMatrix = new float[9],
            orientationValues = new float[3];
    // Low-pass filter factor: 0..1
    private final float lowPassAlpha = 0.90f;

    /**
     * The heading is smoothed as a sine/cosine pair rather than as an angle, so a heading swinging
     * between +179° and −179° averages near 180° instead of 0°. The accumulators start at zero,
     * but the angle is still right from the first event: after one reading they hold 0.1·sin and
     * 0.1·cos, and atan2 ignores that common scale.
     */
    private double
            currentAngle = 0,
            sinAccumulator = 0,
            cosAccumulator = 0;

    private SensorManager sensorManager;
    private Sensor
            accelerometer,
            magnetometer;

    // PERMISSION REQUEST CODES
    Map<String, Integer> permissionRequestCodes;

    /**
     * A static entry point that forwards to the private dialog method, so code outside this
     * instance can open the emergency dialog.
     */
    static void showEmergencyDialog(Emergency emergency, boolean callOnly) {
        emergency.showEmergencyDialog(callOnly);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.emergency);

        // Maps each permission to its request code. checkPermission uses this map only when asking
        // directly without a rationale, and unboxes the result, so any permission asked for that
        // way must be a key here.
        this.permissionRequestCodes = new HashMap<String, Integer>();
        this.permissionRequestCodes.put(Manifest.permission.ACCESS_FINE_LOCATION, locationPermissionRequestCode);
        this.permissionRequestCodes.put(Manifest.permission.CALL_PHONE, callPermissionRequestCode);
        this.permissionRequestCodes.put(Manifest.permission.SEND_SMS, smsPermissionRequestCode);

        // GPS LOCATION
        if (apiClient==null) {
            // The client is built once per activity instance. It is connected in onStart and
            // disconnected in onStop.
            apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
        locationDenied = false;

        // COMPASS INIT
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // DEFAULT EMERGENCY TELEPHONE NUMBER
        this.telephoneNumber = AppHelper.getStringRes(ResourceIds.default_emergency_telephone_number);
        this.smsNumber = AppHelper.getStringRes(ResourceIds.default_emergency_sms_number);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initViews runs on every start, so the click listeners are set again each time the
        // activity becomes visible.
        apiClient.connect();

        initViews();
    }

    @Override
    protected void onStop() {
        apiClient.disconnect();

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update SMS availability
        this.smsAvailable = smsNumber!=null && !smsNumber.isEmpty();

        // GPS LOCATION
        if (this.ensureLocationEnabled() && apiClient!=null && apiClient.isConnected()) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }

        // COMPASS
        sensorManager.registerListener(this, accelerometer, 3);
        sensorManager.registerListener(this, magnetometer, 3);
    }

    /**
     * When locationDenied is already set, every check is skipped and the method returns that
     * flag's value. Callers then reach startLocationUpdates, which itself refuses to request
     * updates in that state. Otherwise the result is true only if permission is granted (API 23+)
     * and GPS is on.
     */
    final boolean ensureLocationEnabled() {
        boolean res = locationDenied;
        if (!locationDenied) {
            // The && means checkPermission is called only on API 23+. When permission is missing,
            // that call runs the location rationale, and its answer arrives later through
            // onRequestPermissionsResult.
            boolean permitted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    this.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, true, getLocationRationale()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                res = permitted;
            } else {
                // there is no run-time permission check before API 23
                res = true;
            }
            if (res) {
                // in post API23 we still need to check if gps is enabled
                boolean enabled = AppHelper.isGpsEnabled();
                res = enabled;
                // gpsDialogShowing stops repeated calls from onResume, onConnected and the refresh
                // button from stacking several "GPS off" dialogs.
                if (!enabled && !gpsDialogShowing) {
                    // show turn on dialog
                    gpsDialogShowing = true;
                    // lastLocation is nulled before stopLocationUpdates runs, so that
                    // stopLocationUpdates also clears the stale position views.
                    lastLocation = null;
                    address = null;
                    stopLocationUpdates();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(AppHelper.getStringRes(ResourceIds.gps_is_turned_off));
                    builder.setMessage(AppHelper.getStringRes(ResourceIds.to_help_you_better_we_need_gps));
                    builder.setPositiveButton(AppHelper.getStringRes(ResourceIds.turn_on), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Clearing the flag lets the next onResume, after returning from
                            // settings, check GPS again.
                            Emergency.this.locationDenied = false;
                            AppHelper.openLocationSettings();
                        }
                    });
                    builder.setNegativeButton(AppHelper.getStringRes(ResourceIds.cancel), new LocationDeniedListener(this));

                    AlertDialog dialog = builder.create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Reset on every dismissal, whichever button closed the dialog, so a
                            // later check can show the dialog again.
                            Emergency.this.gpsDialogShowing = false;
                        }
                    });

                    dialog.show();
                }
            }
        }
        return res;
    }

    @Override
    protected void onPause() {
        // GPS LOCATION
        stopLocationUpdates();

        // COMPASS
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);

        super.onPause();
    }

    protected void initViews() {
        // Refresh current location
        View refreshPosition = findViewById(ViewIds.refreshPosition);
        refreshPosition.setClickable(true);
        refreshPosition.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A user tap retries even after an earlier refusal, because the flag is
                    // cleared before ensureLocationEnabled re-evaluates.
                    locationDenied = false;
                    if (ensureLocationEnabled()) {
                        startLocationUpdates();
                        updatePositionInfo();
                    } else {
                        stopLocationUpdates();
                    }
                }
            }
        );

        // View exact location in Google Maps
        View viewExactLocation = findViewById(ViewIds.showInGoogleMapsButton);
        View.OnClickListener mapLocationListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Show in Google Maps clicked");
                        // Without a fix the button does nothing.
                        if (lastLocation!=null) {
                            AppHelper.openMapLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
                        }
                    }
                };
        viewExactLocation.setClickable(true);
        viewExactLocation.setOnClickListener(mapLocationListener);

        // Initiate emergency call
        View callButton = findViewById(ViewIds.emergencyCallButton);
        callButton.setOnClickListener(new CallButtonListener(this));
        // Button title
        TextView tv = (TextView) findViewById(ViewIds.emergencyCallButtonText);
        tv.setText(AppHelper.getStringRes(ResourceIds.emergency_aid));

        // COMPASS
        northArrow = (ImageView) findViewById(ViewIds.northArrow);
        degreeView = (TextView) findViewById(ViewIds.degreeNorthDirection);
    }

    /**
     * Checks run in order (airplane mode, call permission, then SMS permission only when withSms
     * is set), and each short-circuits, so at most one dialog or permission prompt appears per
     * attempt. The SMS is sent before the call intent starts.
     */
    public void startEmergencyCall(boolean withSms) {
        boolean canStart = !this.checkAirplaneMode();
        canStart = canStart && this.checkPermission(Manifest.permission.CALL_PHONE, true, this.getCallRationale());
        canStart = canStart && (!withSms || this.checkPermission(Manifest.permission.SEND_SMS, true, this.getSmsRationale()));
        if (canStart) {
            if (withSms) {
                this.sendSms();
            }
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + telephoneNumber.trim()));
            // The result comes back to onActivityResult under callRequestCode, where it is only
            // logged.
            startActivityForResult(callIntent, callRequestCode);
        }
    }

    public void sendSms() {
        // Permission is checked again here, so calling sendSms on its own still prompts instead of
        // sending. The text is split with divideMessage and sent to smsNumber without sent or
        // delivery intents.
        if (checkPermission(Manifest.permission.SEND_SMS, true, getSmsRationale())) {
            SmsManager smsManager = SmsManager.getDefault();
            if (smsManager!=null) {
                ArrayList<String> texts = smsManager.divideMessage(this.buildSmsText(maxMessageLength));
                smsManager.sendMultipartTextMessage(smsNumber, null, texts, null, null);
            }
        }
    }

    private void showEmergencyDialog(boolean callOnly) {
        // The error appears only when both hasSim and isSimReady report false. Otherwise the flow
        // goes on to the airplane and permission checks.
        if ((!AppHelper.hasSim(this) && !AppHelper.isSimReady(this)) ) {
            showCallError(AppHelper.getStringRes(ResourceIds.please_check_telephone_functionality_of_device));
        } else if (!this.checkAirplaneMode()
                && this.checkPermission(Manifest.permission.CALL_PHONE, true, this.getCallRationale())
                && (callOnly || this.checkPermission(Manifest.permission.SEND_SMS, true, this.getSmsRationale()))
                ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppHelper.getStringRes(ResourceIds.emergency_aid));

            LinearLayout messageLayout = new LinearLayout(this);
            messageLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // This one margin is used both for the top spacing between text views and for the
            // outer margins of the layout.
            int margin = AppHelper.dpToPx(10);
            params.setMargins(0, margin, 0, 0);

            // CALL
            String topMessage = AppHelper.getStringRes(ResourceIds.do_you_want_to_initiate_emergency_call) + newLine + AppHelper.getStringRes(ResourceIds.call) + ": " + telephoneNumber;
            TextView textCall = new TextView(this);
            textCall.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            textCall.setTypeface(null, Typeface.BOLD);
            textCall.setTextColor(Color.RED);
            textCall.setText(topMessage);
            textCall.setLayoutParams(params);
            messageLayout.addView(textCall);

            // SMS
            TextView textSmsExpander = null;
            TextView textSmsMessage = null;
            // The SMS preview appears only when an SMS number is configured and the dialog is not
            // call-only.
            if (smsAvailable && !callOnly) {
                String additionalText = AppHelper.getStringRes(ResourceIds.additional_emergency_data_will_be_send_by_sms);
                textSmsExpander = new TextView(this);
                textSmsExpander.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                textSmsExpander.setText(additionalText);
                textSmsExpander.setLayoutParams(params);
                messageLayout.addView(textSmsExpander);

                // expander indicator
                TextView textSmsExpandIndicator = new TextView(this);
                textSmsExpandIndicator.setText("...");
                messageLayout.addView(textSmsExpandIndicator);

                textSmsMessage = new TextView(this);
                textSmsMessage.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                textSmsMessage.setTypeface(null, Typeface.ITALIC);
                String sms = this.buildSmsText(this.maxMessageLength);
                int parts = this.countSmsParts(sms, 0);

                // Let user see what will be sent
                String safeSms = "";
                for (String pieceOfSms : sms.split(lineSeparator, -1)) {
                    safeSms += (safeSms.isEmpty()? "": lineSeparator + newLine) + pieceOfSms;
                }
                // The character count is taken from the spaced-out preview, so it includes the
                // inserted newlines, while the part count comes from the text that is actually
                // sent.
                textSmsMessage.setText(safeSms + newLine + newLine + "(" + parts + " SMS, " + safeSms.length() + " " + AppHelper.getStringRes(ResourceIds.characters) + ")");
                textSmsMessage.setLayoutParams(params);
                // The full SMS starts hidden. One toggle listener is shared by the header, the
                // "..." indicator and the message itself, so tapping any of them expands or
                // collapses it.
                textSmsMessage.setVisibility(View.GONE);
                messageLayout.addView(textSmsMessage);

                // EXPAND
                ToggleSmsTextVisibility toggleVisibility = new ToggleSmsTextVisibility(this, textSmsMessage, textSmsExpandIndicator);

                textSmsExpander.setClickable(true);
                textSmsExpander.setOnClickListener(toggleVisibility);
                textSmsExpandIndicator.setClickable(true);
                textSmsExpandIndicator.setOnClickListener(toggleVisibility);
                textSmsMessage.setClickable(true);
                textSmsMessage.setOnClickListener(toggleVisibility);


            }

            // Add our layout to new scroll view
            ScrollView scroll = new ScrollView(this);
            scroll.setBackgroundColor(Color.WHITE);
            scroll.addView(messageLayout);

            // Add margins to our layout
            FrameLayout.LayoutParams lpLayout = (FrameLayout.LayoutParams) messageLayout.getLayoutParams();
            lpLayout.setMargins(margin, margin, margin, margin);
            messageLayout.setLayoutParams(lpLayout);

            builder.setView(scroll);

            // callOnly is passed on so that the button starts a call without an SMS whenever the
            // dialog was opened without one.
            builder.setPositiveButton(AppHelper.getStringRes(ResourceIds.call), new StartCallListener(this, callOnly));
            builder.setNegativeButton(AppHelper.getStringRes(ResourceIds.button_cancel), new CancelDialogListener(this));
            builder.show();
        }
    }

    /**
     * Returns true when airplane mode is on, after showing the dialog, so callers negate the
     * result. The buttons are set on the created dialog because TurnOffAirplaneModeListener
     * receives that dialog.
     */
    private boolean checkAirplaneMode() {
        boolean isAirplaneModeOn = AppHelper.isAirplaneModeOn(this);
        if ( isAirplaneModeOn )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppHelper.getStringRes(ResourceIds.airplane_mode_is_on));
            builder.setMessage(AppHelper.getStringRes(ResourceIds.to_initiate_an_emergency_call_you_need_to_disable_airplane_mode));

            AlertDialog dialog = builder.create();
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(ResourceIds.turn_off), new TurnOffAirplaneModeListener(this, dialog));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(ResourceIds.cancel), new AirplaneModeDeclinedListener(this));
            dialog.show();
        }
        return isAirplaneModeOn;
    }

    /**
     * The title varies by caller, and the message is always the fixed "call not possible" text.
     */
    public void showCallError(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(AppHelper.getStringRes(ResourceIds.emergency_call_not_possible));
        builder.setPositiveButton(AppHelper.getStringRes(ResourceIds.ok), null);
        builder.show();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last known location may be null. A SecurityException, thrown when location
        // permission is missing, is logged and then ensureLocationEnabled decides whether to start
        // updates.
        try {
            // Get last known location
            this.lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        } catch (SecurityException e) {
            Log.d(TAG, "getLastLocation failed", e);
        }

        // Request location updates
        if (this.ensureLocationEnabled()) {
            startLocationUpdates();   // Starting Location Updates
            updatePositionInfo();
        } else {
            stopLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int errCode) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection starts a new connect attempt straight away.
        apiClient.connect();
    }

    protected void startLocationUpdates() {

        // Any earlier request for this listener is removed first, so repeated calls keep at most
        // one active request.
        stopLocationUpdates();

        // Create the location request

        if (apiClient != null && apiClient.isConnected() && !locationDenied) {

            // Recursively restart location updates with increasing delay
            this.currentIntervalMillis += DateUtils.SECOND_IN_MILLIS * 11 + 500;
            // The interval is raised before the check, so the delay and the request both use the
            // new value. Once the cap is passed, the value is clamped and no further
            // RestartLocationUpdates is scheduled.
            if (this.currentIntervalMillis > this.maxIntervalMillis) {
                this.currentIntervalMillis = this.maxIntervalMillis;
            } else {
                final Handler handler = new Handler();
                handler.postDelayed(new RestartLocationUpdates(this), this.currentIntervalMillis);
            }
            Log.d(TAG, "startLocationUpdates with interval " + this.currentIntervalMillis + " ms");
            LocationRequest request = LocationRequest.create();

            request.setInterval(this.currentIntervalMillis);
            // The fastest interval equals the interval, so updates are not delivered more often
            // than the current step.
            request.setFastestInterval(this.currentIntervalMillis);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // From API 23 the request goes through a settings check first. LocationSettingsCallback
            // receives the request so it can start updates once the check answers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);

                // always show the settings dialog
                builder.setAlwaysShow(true);

                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
                result.setResultCallback(new LocationSettingsCallback(this, request));
            } else {
                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
                } catch (SecurityException e) {
                    Log.d(TAG, "requestLocationUpdates failed", e);
                }
            }
        }
    }

    /**
     * Returns only the current grant state. A request started here is answered later through
     * onRequestPermissionsResult, so false means "not granted yet". When a rationale is given, it
     * runs instead of the direct request.
     */
    private boolean checkPermission(String permission, boolean request, Runnable rationale) {
        boolean res = (ContextCompat.checkSelfPermission(this,
                permission)
                == PackageManager.PERMISSION_GRANTED);

        if (!res && request) {
            if (rationale!=null) {
                rationale.run();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ permission }, this.permissionRequestCodes.get(permission));
            }
        }
        return res;
    }

    protected void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates");
        // Updates are removed only while connected, and the views are cleared only when there is
        // no fix.
        if ( apiClient!=null && apiClient.isConnected() ) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        if ( lastLocation==null ) {
            clearPositionInfo();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged new Location is " + location.toString());
        // Each fix replaces the stored one, which buildLocationText and the map button then use.
        lastLocation = location;
        updatePositionInfo();
    }

    final void updatePositionInfo() {
        if ( lastLocation!=null ) {

            Log.d(TAG, "Updating position information");

            TextView tvTime = (TextView) findViewById(ViewIds.time);
            // The time field shows a "fetching" placeholder. ShowAddressOfLocation runs in the
            // background and receives the subtitle and time views.
            tvTime.setText(AppHelper.getStringRes(ResourceIds.fetching_data));
            TextView tv = (TextView) findViewById(ViewIds.latitude);
            tv.setText(String.valueOf(lastLocation.getLatitude() + "º"));
            tv = (TextView) findViewById(ViewIds.longitude);
            tv.setText(String.valueOf(lastLocation.getLongitude() + "º"));

            tv = (TextView) findViewById(ViewIds.accuracy);
            tv.setText(String.valueOf(lastLocation.getAccuracy() + " m"));

            TextView tvSubTitle = (TextView) findViewById(ViewIds.addressSubTitle);
            AppHelper.runBackgroundTask(new ShowAddressOfLocation(this, tvSubTitle, tvTime));

        }
    }

    /**
     * Shows placeholders for the fix fields, "?" on the first address line and clears the other
     * address lines.
     */
    private void clearPositionInfo() {
        Log.d(TAG, "Clearing position information");
        TextView tv = (TextView) findViewById(ViewIds.time);
        tv.setText("...");
        tv = (TextView) findViewById(ViewIds.latitude);
        tv.setText("?");
        tv = (TextView) findViewById(ViewIds.longitude);
        tv.setText("?");
        tv = (TextView) findViewById(ViewIds.accuracy);
        tv.setText("?");

        tv = (TextView) findViewById(ViewIds.addressTextLine1);
        tv.setText("?");
        tv = (TextView) findViewById(ViewIds.addressTextLine2);
        tv.setText("");
        tv = (TextView) findViewById(ViewIds.addressTextLine3);
        tv.setText("");
        tv = (TextView) findViewById(ViewIds.addressTextLine4);
        tv.setText("");
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Events are matched by identity against the two default sensors. Each reading is copied
        // out so that it survives until the other sensor reports.
        if ( sensorEvent.sensor == accelerometer ) {
            System.arraycopy(sensorEvent.values, 0, accelerometerValues, 0, sensorEvent.values.length);
            accelerometerReady = true;
        } else if (sensorEvent.sensor == magnetometer) {
            System.arraycopy(sensorEvent.values, 0, magnetometerValues, 0, sensorEvent.values.length);
            magnetometerReady = true;
        }

        if ( accelerometerReady && magnetometerReady ) {
            SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
            SensorManager.getOrientation(rotationMatrix, orientationValues);

            // The azimuth from getOrientation is in radians in −π..π, with 0 toward magnetic
            // north.
            double currentAzimuth = orientationValues[0];

            // smooth the value
            sinAccumulator = lowPassAlpha*sinAccumulator + (1d-lowPassAlpha)*Math.sin(-currentAzimuth);
            cosAccumulator = lowPassAlpha*cosAccumulator + (1d-lowPassAlpha)*Math.cos(-currentAzimuth);
            // atan2 gives −180..180°, and the % 360 leaves that range unchanged.
            double smoothAngle = Math.toDegrees(Math.atan2(sinAccumulator, cosAccumulator)) % 360;

            // Animates from the previous displayed angle to the new one. fillAfter keeps the arrow
            // at the end rotation, and the next animation starts from there.
            RotateAnimation ra = new RotateAnimation(
                    (float) -currentAngle,
                    (float) -smoothAngle,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            ra.setDuration(1000);

            ra.setFillAfter(true);

            // first reset old animation
            northArrow.clearAnimation();
            northArrow.startAnimation(ra);

            currentAngle = smoothAngle;

            // Normalizes the shown degree to 0..360: currentAngle 30 gives −30 + 360 = 330.
            // currentAngle −90 gives 90, which getDirectionName maps to "O".
            int val = (int) Math.round(-currentAngle);
            val += (-currentAngle < 0 ? 360 : 0);
            degreeView.setText("" + val + "º " + getDirectionName(val));
        }
    }

    private String getDirectionName(int val) {
        // German compass directions, clockwise starting north-east
        final String[] names = {
                "NO",
                "O",
                "SO",
                "S",
                "SW",
                "W",
                "NW",
                "N"
        };

        // 360/8 is integer division, exactly 45 here. The loop checks (22.5, 67.5] for "NO" up to
        // (292.5, 337.5] for "NW" and never reaches the last entry, so values above 337.5 and up
        // to 22.5 fall through to the "N" return. For example, 360 gives "N".
        float step = 360/names.length;
        float current = step/2;
        for (int i=0; i<names.length-1; i++) {
            if ( val> current && val<=current + step ) {
                return names[i];
            }
            current += step;
        }
        return "N";
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    // ************
    // API Protected
    // ************

    public String buildSmsText(int trimToCharacters) {
        final String subjectTitle = "I need help!";
        // Without a location the text is only the title plus one separator.
        String smsText = subjectTitle + this.lineSeparator;

        smsText += this.buildLocationText();

        if ( trimToCharacters>0 ) {
            smsText = this.trimToLength( trimToCharacters, smsText, this.lineSeparator );
        }

        return smsText;
    }

    protected Location getLocationOrNull() {
        // Both accessors hide the stored values while location is denied, matching what
        // buildLocationText puts in the SMS.
        return !this.locationDenied? this.lastLocation:null;
    }

    protected String getAddressOrNull() {
        return !this.locationDenied? this.address:null;
    }

    protected String buildLocationText() {
        String smsText = "";

        // Returns an empty string when location is denied or there is no fix. Otherwise the lines
        // are joined with lineSeparator, and the address line is added only when an address is
        // stored.
        if ( !this.locationDenied ) {
            Location location = this.lastLocation;

            if (location != null) {
                final String title = "My Position";
                final String posTitle = "@" + this.formatTime(location.getTime());
                smsText = title + " " + posTitle;
                smsText += this.lineSeparator + "Lat [deg]: " + location.getLatitude();
                smsText += this.lineSeparator + "Lon [deg]:" + location.getLongitude();
                smsText += this.lineSeparator + "Accuracy [m]: " + location.getAccuracy();

                if (this.address!=null) {
                    smsText += this.lineSeparator + "Address: " + this.address;
                }
                smsText += this.lineSeparator + "Google Maps: " + AppHelper.getMapsUrl(location.getLatitude(), location.getLongitude());

            }
        }
        return smsText;
    }

    protected String formatTime(long time) {
        // SimpleDateFormat uses the device's default time zone, so the SMS shows the fix time as
        // 24-hour local time.
        Date date = new Date(time);
        final String fmt = "HH:mm:ss";
        String s = new SimpleDateFormat(fmt).format(date);
        return s;
    }

    /**
     * Cuts whole trailing groups until the text fits in lenInSms SMS parts. Each group removed
     * adds one dot of padding, so the count covers the separators added back at the end. The loop
     * runs at most one more time than there are groups; text without the separator cannot shrink.
     * Example: "A\nB\nC" that only fits once "\nC" is cut becomes "A\nB\n".
     */
    protected String trimToLength(int lenInSms, String text, String separator) {
        // Determine number of occurences
        int occurences = text.split(separator).length;
        int occurencesDiff = 0;

        boolean trimmed = false;
        String res = text;
        for ( int line=occurences; line>=0; line--) {
            // Sms lenght limit reached
            trimmed = this.countSmsParts(res, occurencesDiff) <= lenInSms;
            if ( trimmed ) {
                break;
            }

            // Special case for secondary separator -> ","
            if ( !separator.equals(this.listSeparator) ) {
                res = this.trimToLength( lenInSms, res, this.listSeparator );
                trimmed = this.countSmsParts(res, occurencesDiff) <= lenInSms;
            }

            if ( !trimmed ) {
                // Trim one token group separated by the separator
                int truncationIndex = res.lastIndexOf(separator);
                if (truncationIndex < 0) {
                    truncationIndex = res.length();
                } else {
                    occurencesDiff++;
                }
                res = res.substring(0, truncationIndex);
            }
        }

        for ( int i=0; i<occurencesDiff; i++) {
            // Add back the separator
            res += separator;
        }

        return res;
    }

    /**
     * Each separator is replaced literally, not as a regex, by a space. Null gives "". For
     * example, ("a,b\nc", ",", "\n") gives "a b c".
     */
    protected String replaceSeparators(String text, String... separators) {
        String clean = "";
        if ( text!=null) {
            clean = text;
            for (String separator : separators) {
                clean = clean.replace(separator, " ");
            }
        }
        return clean;
    }

    /**
     * Appends one dot per separator still to be added back, then counts the parts divideMessage
     * would create. Returns 0 when SmsManager.getDefault() gives null, and trimToLength then
     * treats any text as fitting.
     */
    protected int countSmsParts(String text, int additionalLineCount) {
        int count = 0;

        SmsManager smsManager = SmsManager.getDefault();
        String sms = text;
        for (int i=0; i<additionalLineCount; i++) {
            sms += ".";
        }
        if (smsManager != null) {
            count = smsManager.divideMessage(sms).size();
        }
        return count;
    }

    // Formatter for decimal numbers
    protected String formatDecimal(double x, int digits) {
        // Builds the pattern "#." followed by one '#' per digit. Locale.US fixes '.' as the
        // decimal mark, and CEILING rounds toward positive infinity: (1.231, 2) gives "1.24" and
        // (−1.239, 2) gives "−1.23". With 0 digits, 1.2 becomes "2".
        String pattern = "#.";
        for (int i=0; i<digits; i++) {
            pattern += "#";
        }
        DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern(pattern);
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setRoundingMode(RoundingMode.CEILING);
        return decimalFormat.format(x);
    };

    @NonNull
    public Runnable getLocationRationale() {
        // checkPermission runs this instead of asking for location permission directly.
        return new LocationRationale(this);
    }

    @NonNull
    public Runnable getCallRationale() {
        final String title = AppHelper.getStringRes(ResourceIds.telephone_is_turned_off);
        final String message = AppHelper.getStringRes(ResourceIds.to_help_you_we_need_telephone);
        final String permission = Manifest.permission.CALL_PHONE;
        // The returned runnable is run by checkPermission in place of a direct request whenever
        // CALL_PHONE is not granted. getSmsRationale does the same for SEND_SMS.
        return this.createRationale(title, message, permission);
    }

    @NonNull
    public Runnable getSmsRationale() {
        final String title = AppHelper.getStringRes(ResourceIds.sms_is_turned_off);
        final String message = AppHelper.getStringRes(ResourceIds.to_help_you_we_need_sms);
        final String permission = Manifest.permission.SEND_SMS;
        return this.createRationale(title, message, permission);
    }

    @NonNull
    public Runnable createRationale(final String title, final String message, final String permission) {
        return new PermissionRationale(this, title, message, permission);
    }

    // *********
    // CALLBACKS
    // *********

    // Android-requested

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The call result is only logged.
        if ( requestCode==this.callRequestCode ) {

            String codeMsg = resultCode==RESULT_OK ? "OK" : "CANCELED";
            Log.d(TAG, "EMERGENCY_TELEPHONE_CALL_REQUEST_CODE done " + codeMsg);
        } else if ( requestCode==this.airplaneRequestCode ) {

            String codeMsg = resultCode == RESULT_OK ? "OK" : "CANCELED";
            Log.d(TAG, "ASK_FOR_AIRPLANE_OFF_REQUEST_CODE done " + codeMsg);

            // After the airplane-mode screen, the full dialog, with SMS, is reopened whatever the
            // result code. The airplane check inside it runs again.
            this.showEmergencyDialog(false);
        } else if (requestCode == this.locationSettingsRequestCode) {
            // Location settings window
            String codeMsg = resultCode == RESULT_OK ? "OK" : "CANCELED";
            Log.d(TAG, "LOCATION_REQUEST_CHECK_SETTINGS done " + codeMsg);
            // OK
            if (resultCode == RESULT_OK) {
                // GPS was turned ON
                locationDenied = false;
                // Location updates needs to be restarted
                startLocationUpdates();
            } else {
                // A refusal in the settings window marks location as denied. That blocks
                // startLocationUpdates and empties the location part of the SMS until the refresh
                // button or the GPS dialog clears the flag.
                locationDenied = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ( requestCode==locationPermissionRequestCode ) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationDenied = false;

                startLocationUpdates();   // Starting Location Updates
            } else {
                locationDenied = true;
            }
        } else if ( requestCode==callPermissionRequestCode ) {
            if ( grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED ) {
                // The dialog reopens with SMS, so the SMS permission is checked next and may
                // prompt in turn.
                this.showEmergencyDialog(false);
            }
        } else if ( requestCode==smsPermissionRequestCode ) {
            if ( grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED ) {
                // If SMS is granted, the full dialog reopens. If it is refused, the dialog reopens
                // as call-only, so the user can still call.
                this.showEmergencyDialog(false);
            } else {
                // Allow telephone call only
                this.showEmergencyDialog(true);
            }
        }
    }

}
