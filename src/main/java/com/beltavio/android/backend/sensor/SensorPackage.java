/*
 * Holds the sensors a user chose and turns them into running sensors and position tracks.
 * startSensor, or start, records one SensorStartConfig per sensor type; Android filters are
 * created and registered right away, while Bluetooth entries only keep a device address.
 * startPositioning then runs startTracks once. There each entry gets a data filter or connection,
 * is started in the sensor manager and resumed, and IMU types are wrapped in a position provider
 * whose track is registered and fed to the BeltavioSensorController. stop tears this down but
 * keeps the entries, so restart or a new startPositioning can rebuild it; setEnabled(false) also
 * forgets the entries.
 */
package com.beltavio.android.backend.sensor;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;
import android.widget.Toast;

import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.plausibility.BimPlausibilityManager;
import at.ixdavan.bauinf.position.CorrectionPipe;
import at.ixdavan.bauinf.position.Pipeline;
import at.ixdavan.bauinf.position.PlausibilityTrack;
import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.PositionProviderComponent;
import at.ixdavan.bauinf.position.PositionSourceManager;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.PositionTrackRegistry;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.PositionTransformer;
import at.ixdavan.bauinf.sensor.SensorDataFilter;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorManager.SampleFileState;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.android.AndroidSensorSource;
import at.ixdavan.bauinf.sensor.lpms.LpmsBaseIntegration;
import at.ixdavan.bauinf.sensor.yei.YeiBaseIntegration;
import at.ixdavan.bauinf.utils.ApplicationState;

import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.comm.ruag.ble.IsuProxy;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences.Keys;
import com.beltavio.android.backend.utils.bluetooth.BluetoothConnectActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Handles the configuration and the start of a set of sensors for the user.
 */
public class SensorPackage {

    private static final Logger LOG = Logger.getLogger(SensorPackage.class);

    /**
     * Log tag taken from the runtime class name.
     */
    private final String tag = this.getClass().getSimpleName();

    /**
     * Holds at most one entry per SensorType, since startSensor returns early for a type already
     * listed.
     */
    private final List<SensorStartConfig> sensorEntries = new ArrayList<SensorStartConfig>();
    private boolean enabled = false;
    private SensorManager sensorManager = null;
    /**
     * Set by startTracks when any entry starts and cleared only by stop, so startPositioning
     * succeeds at most once between stops.
     */
    private boolean started = false;
    /**
     * Receives the ISU proxy, the correction pipe of each logged track, the position listeners and
     * the user-interaction flag.
     */
    private BeltavioSensorController positionTracker = new BeltavioSensorController();

    public SensorPackage(final SensorManager sensorManager) {
        super();
        this.sensorManager = sensorManager;
    }

    /**
     * Stop all sensors.
     */
    public void stop() {
        // Entries stay in sensorEntries, so the same configuration can be started again after
        // this.
        started = false;
        if (sensorManager != null) {
            sensorManager.stopAllSensors();
        }
        releaseSensors();
        positionTracker.disconnectAll();
        // Clears the display name that startTracks stored for the active sensor.
        AppHelper.setStringPref(Keys.STARTED_SENSOR_NAME, "");
    }

    /**
     * Passes no description, so Bluetooth IMU types use the configured default addresses and
     * BELTAVIO_ISU_BLE throws IllegalArgumentException.
     */
    public boolean start(final boolean required, final String name, final SensorType type) {
        return startSensor(required, name, type, null);
    }

    /**
     * Returns false without storing anything when the type is already configured, the name is
     * null, or an Android or barometer sensor fails to register; otherwise it stores an entry and
     * returns true. Sensors are not started here; startTracks does that.
     */
    public boolean startSensor(final boolean requiredForInvoke, final String name, final SensorType type, String description) {
        boolean result = false;
        // check if sensor started yet
        for (final SensorStartConfig cfg : sensorEntries) {
            if (cfg.getSensorType().equals(type)) {
                return result;
            }
        }
        if (name == null) {
            // The toast is shown and nothing is stored.
            AppHelper.showToast("Interface Needed: Cannot start sensor without interface.");
            return result;
        }
        // Copied so the sample file check below can turn the entry into an optional one.
        boolean required = requiredForInvoke;
        // Sensor Log file is initialized
        if (required) {
            // Only required sensors depend on the shared sample file that startTracks later logs
            // into.
            final SampleFileState sfs = sensorManager.getSampleFileState();
            // UNINITIALIZED triggers initialisation here and keeps the sensor required; any state
            // other than INITIALIZED goes through canStart.
            if (sfs == SampleFileState.UNINITIALIZED) {
                // Try initializing sampleFile
                sensorManager.initSampleFile();
            } else if (sfs != SampleFileState.INITIALIZED) {
                // if it could not be initialized, we can decide whether sensor is required
                if (!canStart(type)) {
                    return result;
                } else {
                    // The sensor is still configured, but it no longer counts as required, so it
                    // cannot ask for logging in startTracks.
                    required = false;
                }
            }
        }

        // Only ANDROID and BAROMETER create a filter here. The Bluetooth types store null, which
        // makes startTracks open a fresh connection.
        SensorDataFilter filter = null;
        switch (type) {
            case ANDROID:
                {
                    // A filter that reports itself unregistered right after construction aborts
                    // the entry with a toast.
                    final AndroidSensors aSensors = new AndroidSensors(false);
                    result = aSensors.isRegistered();
                    if (!result) {
                        Toast.makeText(AppHelper.getContext(), StringResources.could_not_connect_to_sensor, Toast.LENGTH_LONG).show();
                        return result;
                    }
                    filter = aSensors;
                    break;
                }
            case BAROMETER:
                {
                    // The constructor registers the pressure listener. The same object is stored
                    // and reused by startTracks, so only one listener is attached.
                    final AndroidBarometer aSensors = new AndroidBarometer();
                    result = aSensors.isRegistered();
                    if (!result) {
                        Toast.makeText(AppHelper.getContext(), StringResources.could_not_start_barometer, Toast.LENGTH_LONG).show();
                        return result;
                    }
                    filter = aSensors;
                    Log.d(tag, "Configured Android Internal Barometer");
                    break;
                }
            case MEMSENSE:
                // A missing or empty address falls back to the configured default; for example
                // startSensor(true, name, MEMSENSE, null) stores
                // BluetoothImuSensor.MEMSENSE_BT_IMU_MAC_ADDRESS as the description.
                description = description == null || description.isEmpty() ? BluetoothImuSensor.MEMSENSE_BT_IMU_MAC_ADDRESS : description;
                Log.d(tag, "Configured Memsense BT Sensor");
                break;
            case MEMSENSE_W2:
                description = description == null || description.isEmpty() ? BluetoothImuSensor.MEMSENSE_W2_BT_IMU_MAC_ADDRESS : description;
                Log.d(tag, "Configured Memsense W2 BT Sensor");
                break;
            case LPMS_B_BT:
                description = description == null || description.isEmpty() ? BluetoothImuSensor.LPMS_BT_IMU_MAC_ADDRESS : description;
                Log.d(tag, "Configured LPMS BT Sensor");
                break;
            case YEI_3SPACE_BT:
                description = description == null || description.isEmpty() ? BluetoothImuSensor.YEI_BT_IMU_MAC_ADDRESS : description;
                Log.d(tag, "Configured YEI BT Sensor");
                break;
            case BELTAVIO_ISU_BLE:
                // The ISU has no default address, so the call throws instead of storing an entry.
                if (description == null || description.isEmpty()) {
                    throw new IllegalArgumentException("Error: Need MAC address of BELTAVIO ISU to connect");
                }
                Log.d(tag, "Configured BELTAVIO BLE ISU");
                break;
            // Other types are logged but still stored, and startTracks throws
            // IllegalArgumentException when it reaches them.
            default:
                Log.e(tag, "Sensor " + type.toString() + " not configured in " + this.getClass().getSimpleName());
        }

        // The entry keeps the required flag as adjusted above, the name, the type, the resolved
        // address and any filter made above.
        sensorEntries.add(new SensorStartConfig(required, name, type, description, filter));
        result = true;
        return result;
    }

    /**
     * Each stored filter is reset first, which unregisters the Android listeners or closes a
     * Bluetooth socket, and then the type is configured again through start. Working on a copy and
     * emptying sensorEntries first keeps start from seeing the type as already configured, and
     * keeps it from changing the list being iterated.
     */
    public void restart() {
        // save the start configs for sensors to restart, but remove from list
        final List<SensorStartConfig> entitiesToRestart = new ArrayList<SensorStartConfig>(sensorEntries);
        sensorEntries.clear();
        // restart each sensor 
        for (final SensorStartConfig sensor : entitiesToRestart) {
            // Bluetooth entries made by startSensor have no filter, so nothing is reset for them.
            if (sensor.getListener() != null) {
                sensor.getListener().reset();
            }
            // Descriptions are not carried over, so Bluetooth entries come back with their default
            // addresses.
            start(sensor.isRequired(), sensor.getName(), sensor.getSensorType());
        }
    }

    /**
     * Starts all sensor that has been initialized before and creates a track
     * for each started position provider.
     * 
     * @param floorPlan the floor plan for plausibility correction
     * @return true if at least one configured sensor has been started
     */
    private boolean startTracks(RegionNode floorPlan) {
        // Ends up holding the display name of the last IMU started in list order; the ISU and
        // barometer cases never set it.
        String activeSensor = "";
        boolean anySensorStarted = false;
        boolean anySensorRequired = false;
        // Each entry is handled independently, so one failed connection does not stop the others
        // from starting.
        for (final SensorStartConfig sensor : sensorEntries) {
            final boolean required = sensor.isRequired();
            boolean sensorStarted = false;
            final SensorType sensorType = sensor.getSensorType();
            PositionProvider provider = null;
            switch (sensorType) {
                case MEMSENSE:
                    {
                        Log.d(tag, "Starting Memsense BT Sensor");
                        // A filter kept from startSensor is reused. Bluetooth entries normally
                        // have none, so a connection to the stored address is made here.
                        SensorDataFilter sensorDataFilter = sensor.getListener();
                        if (sensorDataFilter == null) {
                            // Create new connection
                            BluetoothConnectActivity cActivity = new BluetoothConnectActivity(sensor.getDescription(), true);
                            // A failed connection leaves the filter null, and the entry counts as
                            // not started.
                            if (cActivity.socket != null) {
                                sensorDataFilter = new BluetoothImuSensor(cActivity.socket);
                            }
                        }
                        if (sensorDataFilter != null) {
                            final MemsenseSensorProvider sp = new MemsenseSensorProvider(sensorDataFilter);
                            // A null source means the manager did not start the sensor, and then
                            // no provider or track is made.
                            final SensorSource source = sensorManager.startSensor(sp, required);
                            if (source != null) {
                                // Agents start paused; resuming lets the started sensor hand on its samples.
                                source.resume();
                                provider = ApplicationState.getPositionSource().createMemsenseProvider(source);
                                if (provider instanceof PositionTransformer) {
                                    sensor.setReadyChecker((PositionTransformer) provider);
                                }
                                // Logged tracks become CorrectionPipes, which are also handed to
                                // the position tracker as its sensor backend.
                                createTrack(provider, true, "Memsense BT IMU", floorPlan);
                                activeSensor = AppHelper.getStringRes(StringResources.memsense_bt_imu);
                                Log.d(tag, "Started Memsense BT Sensor");
                                sensorStarted = true;
                            }
                        }
                        break;
                    }

                case MEMSENSE_W2:
                    {
                        Log.d(tag, "Starting Memsense W2 BT Sensor");
                        final MemsenseW2BtSensor w2Sensor = new MemsenseW2BtSensor(sensor.getDescription(), true);
                        SensorSource source = null;
                        // Only a connected W2 sensor is passed to the manager; otherwise the entry
                        // counts as not started.
                        if (w2Sensor.isConnected()) {
                            source = sensorManager.startSensor(w2Sensor, required);
                        }
                        if (source != null) {
                            source.resume();
                            provider = ApplicationState.getPositionSource().createMemsenseW2Provider(source);
                            if (provider instanceof PositionTransformer) {
                                sensor.setReadyChecker((PositionTransformer) provider);
                            }
                            createTrack(provider, true, "Memsense W2 BT IMU", floorPlan);
                            activeSensor = AppHelper.getStringRes(StringResources.memsense_w2_bt_imu);
                            Log.d(tag, "Started Memsense W2 BT Sensor");
                            sensorStarted = true;
                        }
                        break;
                    }

                case YEI_3SPACE_BT:
                    {
                        Log.d(tag, "Starting YEI BT Sensor");
                        SensorDataFilter sensorDataFilter = sensor.getListener();
                        if (sensorDataFilter == null) {
                            // Create new connection
                            BluetoothConnectActivity cActivity = new BluetoothConnectActivity(sensor.getDescription(), false);
                            if (cActivity.socket != null) {
                                // Unlike Memsense and LPMS, the YEI connection is wrapped in
                                // BluetoothSensorConnection.
                                sensorDataFilter = new BluetoothSensorConnection(cActivity.socket);
                            }
                        }
                        if (sensorDataFilter != null) {
                            final YeiSensorProvider sp = new YeiSensorProvider(sensorDataFilter);
                            final SensorSource source = sensorManager.startSensor(sp, required);
                            if (source != null) {
                                source.resume();
                                // The null is cast to select the createYeiProvider overload that
                                // takes a YeiBaseIntegration.
                                provider = ApplicationState.getPositionSource().createYeiProvider(source, (YeiBaseIntegration) null);
                                if (provider instanceof PositionTransformer) {
                                    sensor.setReadyChecker((PositionTransformer) provider);
                                }
                                createTrack(provider, true, "YEI BT IMU", floorPlan);
                                activeSensor = AppHelper.getStringRes(StringResources.yei_bt_imu);
                                Log.d(tag, "Started YEI BT Sensor");
                                sensorStarted = true;
                            }
                        }
                        break;
                    }

                case LPMS_B_BT:
                    {
                        Log.d(tag, "Starting LPMS BT Sensor");
                        SensorDataFilter sensorDataFilter = sensor.getListener();
                        if (sensorDataFilter == null) {
                            // Create new connection
                            BluetoothConnectActivity cActivity = new BluetoothConnectActivity(sensor.getDescription(), false);
                            if (cActivity.socket != null) {
                                sensorDataFilter = new BluetoothImuSensor(cActivity.socket);
                            }
                        }
                        if (sensorDataFilter != null) {
                            final LpmsSensorProvider sp = new LpmsSensorProvider(sensorDataFilter);
                            final SensorSource source = sensorManager.startSensor(sp, required);
                            if (source != null) {
                                source.resume();
                                provider = ApplicationState.getPositionSource().createLpmsProvider(source, (LpmsBaseIntegration) null);
                                if (provider instanceof PositionTransformer) {
                                    sensor.setReadyChecker((PositionTransformer) provider);
                                }
                                createTrack(provider, true, "LPMS BT IMU", floorPlan);
                                activeSensor = AppHelper.getStringRes(StringResources.lpms_bt_imu);
                                Log.d(tag, "Started LPMS BT Sensor");
                                sensorStarted = true;
                            }
                        }
                        break;
                    }

                case ANDROID:
                    {
                        Log.d(tag, "Starting Android Internal Sensor");
                        // The cast holds for the AndroidSensors filter that startSensor stores for
                        // this type.
                        AndroidSensors aSensor = (AndroidSensors) sensor.getListener();
                        if (aSensor == null) {
                            aSensor = new AndroidSensors(false);
                        }
                        // A filter that is not registered is skipped, and the entry counts as not
                        // started.
                        boolean registered = aSensor != null && aSensor.isRegistered();
                        if (registered) {
                            final AndroidSensorSource androidSource = new AndroidSensorSource(aSensor);
                            final SensorSource source = sensorManager.startSensor(androidSource, required);
                            if (source != null) {
                                source.resume();
                                provider = ApplicationState.getPositionSource().createAndroidProvider(source);
                                if (provider instanceof PositionTransformer) {
                                    sensor.setReadyChecker((PositionTransformer) provider);
                                    // Queueing is switched on only when the provider is a
                                    // PositionTransformer.
                                    aSensor.setQueueing(true);
                                }
                                createTrack(provider, true, "Sensor Track: Android Internal IMU", floorPlan);
                                activeSensor = AppHelper.getStringRes(StringResources.android_internal_sensors);
                                Log.d(tag, "Started Android Internal Sensor");
                                sensorStarted = true;
                            }
                        }
                        break;
                    }
                case BELTAVIO_ISU_BLE:
                    {
                        Log.d(tag, "Starting BELTAVIO BLE ISU");
                        final BluetoothAdapter bluetoothAdapter = AppHelper.getBluetoothAdapter();
                        // For this type the description is the device address that startSensor
                        // required.
                        String deviceAddress = sensor.getDescription();
                        IsuProxy isuProxy = new IsuProxy(AppHelper.getContext(), bluetoothAdapter, deviceAddress);
                        sensor.setIsuProxy(isuProxy);
                        positionTracker.setIsuProxy(isuProxy);
                        // The ISU counts as started once its proxy is stored on the entry and
                        // handed to the tracker; no sensor source or track is created for it.
                        sensorStarted = true;
                        break;
                    }
                case BAROMETER:
                    {
                        Log.d(tag, "Starting Internal Barometer");
                        SensorDataFilter sensorDataFilter = sensor.getListener();
                        // Without a stored filter, a new pressure listener is registered here.
                        if (sensorDataFilter == null) {
                            // Create own connection
                            sensorDataFilter = new AndroidBarometer();
                        }
                        if (sensorDataFilter != null) {
                            // Creating InternalBarometer already starts its gathering thread
                            // before the manager registers it.
                            final InternalBarometer sp = new InternalBarometer(sensorDataFilter);
                            // No track is made for the barometer; pressure only feeds the sensor
                            // manager.
                            final SensorSource source = sensorManager.startSensor(sp, required);
                            if (source != null) {
                                source.resume();
                                Log.d(tag, "Started internal Barometer");
                                sensorStarted = true;
                            }
                        }
                        break;
                    }
                default:
                    // Types that startSensor only logged end up here and end startTracks with an
                    // exception.
                    throw new IllegalArgumentException();
            }
            // Once true, started makes later startPositioning calls return false until stop.
            this.started = this.started || sensorStarted;
            // Stays true once any entry has started.
            anySensorStarted = anySensorStarted || sensorStarted;
            // A required entry that failed still counts. For example, a required Memsense whose
            // connection fails plus an optional barometer that starts leaves both flags true, so
            // logging is attempted.
            anySensorRequired = anySensorRequired || required;
        }

        if (anySensorStarted) {
            // If only the ISU or barometer started, the stored name stays at its initial value.
            AppHelper.setStringPref(Keys.STARTED_SENSOR_NAME, activeSensor);
            if (anySensorRequired) {
                // Logging needs an initialised sample file and at least one sensor key in the
                // manager; otherwise only an error is logged and the sensors run without logging.
                if (sensorManager.getSampleFileState() == SampleFileState.INITIALIZED
                        && sensorManager.getSensorKeys().size() > 0) {
                    sensorManager.startLogging();
                } else {
                    Log.e("BELTAVIOSensorPackage", "could not start data logging as shared file is not initialized or no sensor available");
                }
            }
            // Called only after at least one start, and after any logging start.
            sensorManager.flushSensors();
        }
        // The tracker learns the outcome even when nothing started.
        positionTracker.setUserInteractionDone(anySensorStarted);
        return anySensorStarted;
    }

    private static boolean canStart(final SensorType sensorType) {
        return true;
    }

    private void addTrackingListener(final PositionListener listener) {
        positionTracker.addPositionConsumer(listener);
    }

    /**
     * Release all sensors.
     */
    private void releaseSensors() {
        // Stops every provider the position source manager lists; a null manager means there is
        // nothing to stop.
        PositionSourceManager sps = ApplicationState.getPositionSource();
        if (sps != null) {
            for (final PositionProvider provider : sps.getProviders()) {
                provider.stop();
            }
        }
    }

    /**
     * Start position tracking with the hardware used. The calling class needs
     * to provide a position listener that will handle incoming position data.
     * 
     * @param listener instance of the calling class
     * @param floorPlan the floor plan for plausibility correction
     * @return true if positioning was successfully initialized
     */
    public synchronized boolean startPositioning(final PositionListener listener, RegionNode floorPlan) {
        boolean success;
        // When already started, startTracks is skipped and false is returned. A failed startTracks
        // also gives false and adds no listener.
        if (started || !startTracks(floorPlan)) {
            success = false;
        } else {
            success = true;
            if (listener != null) {
                addTrackingListener(listener);
            }
        }
        return success;
    }

    /**
     * Check if all sensors can stop.
     * 
     * @return true if all sensors are ready to stop, false otherwise
     */
    public boolean stopAll() {
        // An empty list gives true, and &= keeps asking every entry even after one reports not
        // ready.
        boolean ready = true;
        for (final SensorStartConfig sensor : sensorEntries) {
            ready &= sensor.isReady(true);
        }
        return ready;
    }

    /**
     * Set the flag that indicates if the user has selected the sensor package.
     * This does not mean the sensor itself has been started.
     * 
     * @param enabled
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        // Disabling stops everything and forgets the entries, so sensors must be configured again
        // with startSensor.
        if (!enabled) {
            stop();
            sensorEntries.clear();
        }
    }

    /**
     * Check if the sensor can and should be activated for this configuration.
     * 
     * @return
     */
    public boolean isReady() {
        // True only for an enabled package that startTracks has not started yet.
        return enabled && !started;
    }

    /**
     * Indicates if the entry is currently started.
     * 
     * @return true of false
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * @param provider the position provider of the track
     * @param logged true for a correction pipe, false for a plausibility track
     * @param name the name of the track
     * @param floorPlan the floor plan for plausibility correction
     * @return the created track
     */
    private PositionTrack createTrack(final PositionProvider provider, final boolean logged, final String name, RegionNode floorPlan) {
        // Always true here, so correction pipes always request plausibility checking.
        boolean checkPlausibility = true;

        Pipeline track;
        BimPlausibilityManager plausibilityManager = null;
        // A plausibility manager is built only when a floor plan is given and
        // BimPlausibilityManager.CHECK_ENABLED is set; otherwise null is passed on.
        if (floorPlan != null && BimPlausibilityManager.CHECK_ENABLED) {
            plausibilityManager = new BimPlausibilityManager(floorPlan);
        }

        if (logged) {
            // Every call in this class passes logged as true, so this branch is the one taken; the
            // provider must be a PositionProviderComponent for the cast.
            track = new CorrectionPipe((PositionProviderComponent) provider, plausibilityManager, checkPlausibility, ApplicationState.getLocalToGlobal());
            positionTracker.setSensorBackend((CorrectionPipe) track);
        } else {
            track = new PlausibilityTrack((PositionProviderComponent) provider, plausibilityManager);
        }
        // The track that is named and registered belongs to the pipeline's last source, not to the
        // provider passed in.
        final PositionTrack newTrack = track.getLastSource().getTrack();
        newTrack.setNameOverride(name);

        final PositionTrackRegistry registry = ApplicationState.getPositionProvider();
        final UUID deviceId = ApplicationState.getDeviceId();
        // If a track for this device id exists, only its provider is switched to the new
        // pipeline's last source and newTrack is not added; otherwise newTrack is added to the
        // registry.
        if (registry.findTrack(deviceId) != null) {
            registry.findTrack(deviceId).changeProvider(track.getLastSource(), deviceId);
        } else {
            registry.addTrack(newTrack);
        }
        return newTrack;
    }

    public BeltavioSensorController getPositionTracker() {
        return positionTracker;
    }

}
