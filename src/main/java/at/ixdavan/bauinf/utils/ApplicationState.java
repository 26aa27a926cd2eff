/*
 * Holds the application's shared services in one instance: model, database, sensors, position
 * tracking and source, update forwarding, message bus, network, device id and the model's
 * local-to-global transform. Each static getter and setter reads or writes a field of whatever
 * instance INSTANCE refers to at call time. So after reset() swaps in a fresh instance, every
 * getter returns null until its setter is called again. The class also converts between seconds
 * held as double and milliseconds held as long.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.StateListener;
import at.ixdavan.bauinf.model.ApplicationModel;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.position.PositionTrackRegistry;
import at.ixdavan.bauinf.position.PositionSourceManager;
import at.ixdavan.bauinf.forwarder.UpdateForwarder;
import at.ixdavan.bauinf.message.MessageRegistry;
import at.ixdavan.bauinf.comm.NetworkManager;

import java.util.UUID;

/**
 * Singleton representing the state of the application.
 */
public class ApplicationState {

    /**
     * Number of milliseconds per second.
     */
    public static final double MILLIS_PER_SECOND = 1000;

    /**
     * Not final because reset() replaces it; every accessor dereferences it anew, so none of them
     * keep using a discarded instance.
     */
    private static ApplicationState INSTANCE = new ApplicationState();

    private StateListener sensorDevice;
    private ApplicationModel model;
    private PositionTrackRegistry positionProvider;
    private PositionSourceManager positionSource;
    private SensorManager sensorManager;
    private CadmsDB database;
    private UpdateForwarder storage;
    private MessageRegistry messageBus;
    private NetworkManager communication;
    private UUID deviceId;
    private CoordinateTransform localToGlobal;


    /**
     * Instances are created only here, at class initialisation and in reset().
     */
    private ApplicationState() {
        // hide default constructor
    }

    /**
     * A reference obtained here and held across reset() still points to the old instance, whose
     * fields the static setters no longer change.
     */
    public static ApplicationState getInstance() {
        return INSTANCE;
    }

    public static StateListener getSensorDevice() {
        return INSTANCE.sensorDevice;
    }

    public static void setSensorDevice(StateListener sensorDevice) {
        INSTANCE.sensorDevice = sensorDevice;
    }

    public static ApplicationModel getModel() {
        return INSTANCE.model;
    }

    public static void setModel(ApplicationModel model) {
        INSTANCE.model = model;
    }

    /**
     * @return the provider used for tracking the current position. May be null.
     */
    public static PositionTrackRegistry getPositionProvider() {
        return INSTANCE.positionProvider;
    }

    public static void setPositionProvider(PositionTrackRegistry sharedPositionProvider) {
        INSTANCE.positionProvider = sharedPositionProvider;
    }

    public static void setPositionSource(PositionSourceManager positionSource) {
        INSTANCE.positionSource = positionSource;
    }

    public static PositionSourceManager getPositionSource() {
        return INSTANCE.positionSource;
    }

    public static SensorManager getSensorManager() {
        return INSTANCE.sensorManager;
    }

    public static void setSensorManager(SensorManager sensorManager) {
        INSTANCE.sensorManager = sensorManager;
    }

    /**
     * @return local to global transform of the current model
     */
    public static CoordinateTransform getLocalToGlobal() {
        return INSTANCE.localToGlobal;
    }

    /**
     * @param localToGlobal local to global transform of the current model
     */
    public static void setLocalToGlobal(CoordinateTransform localToGlobal) {
        INSTANCE.localToGlobal = localToGlobal;
    }

    public static CadmsDB getDatabase() {
        return INSTANCE.database;
    }

    public static void setDatabase(CadmsDB database) {
        INSTANCE.database = database;
    }

    public static UUID getDeviceId() {
        return INSTANCE.deviceId;
    }

    public static void setDeviceId(UUID deviceId) {
        INSTANCE.deviceId = deviceId;
    }

    public static void setStorage(UpdateForwarder storage) {
        INSTANCE.storage = storage;
    }

    public static UpdateForwarder getStorage() {
        return INSTANCE.storage;
    }

    public static void setMessageBus(MessageRegistry messageBus) {
        INSTANCE.messageBus = messageBus;
    }

    public static MessageRegistry getMessageBus() {
        return INSTANCE.messageBus;
    }

    public static void setCommunication(NetworkManager communication) {
        INSTANCE.communication = communication;
    }

    public static NetworkManager getCommunication() {
        return INSTANCE.communication;
    }

    /**
     * Shuts down the model and resets the application state.
     */
    public static void reset() {
        // Only the model is shut down before the instance is dropped; the database, network
        // manager and other services are simply released with the old instance. A null model is
        // skipped.
        if (INSTANCE.model != null) {
            INSTANCE.model.shutdown();
        }
        INSTANCE = new ApplicationState();
    }

    /**
     * The cast truncates toward zero, e.g. 1.9999 s gives 1999.9, stored as 1999 ms.
     */
    public static final long toMillis(double seconds) {
        return (long) (seconds * ApplicationState.MILLIS_PER_SECOND);
    }

    /**
     * Division by a double keeps fractions, e.g. 1500 ms gives 1.5 s.
     */
    public static final double toSeconds(long millis) {
        return millis / ApplicationState.MILLIS_PER_SECOND;
    }

}
