package com.beltavio.android.backend.utils;

import android.os.Looper;
import android.util.Log;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.SensorPositionListener;
import com.beltavio.android.backend.sensor.HeadingCorrection;

import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.utils.UtmCoordinate;

/**
 * Thread to be started to perform user-orientation
 */
public class TrackingThread extends Thread {
    private static Object LOCK = new Object();
    private static TrackingThread current = null;

    private SensorPositionListener positionObservers[] = null;
    private HeadingCorrection sensor = null;
    private UtmCoordinate config = null;
    private TrackingState state;
    private RegionNode ipsModel;
    private static boolean tracking = false;

    /**
     * Prepares a Looper on the thread calling the constructor, not on this thread, because run()
     * is invoked directly and not through start().
     */
    private TrackingThread(UtmCoordinate config, HeadingCorrection sensor, RegionNode ipsModel, SensorPositionListener... positionObservers) {
        this.state = new TrackingState(this);
        this.ipsModel = null;
        this.positionObservers = positionObservers;
        this.sensor = sensor;
        this.config = config;
        this.ipsModel = ipsModel;
        if (Looper.myLooper() == null)
            Looper.prepare(); // Necessary as a Handler needs a Looper
    }

    @Override
    public void run() {
        registerObservers(false);

        // Without a calibrated sensor system tracking never starts; observers stay unregistered
        // and the flag stays false.
        if (!BackgroundService.getSensorAccess().isCalibrated()) {
            AppHelper.showToast(AppHelper.getStringRes(StringResources.sensor_system_not_ready_for_startup)); //Not ready for startup
            tracking = false;
        } else {

            // startCalibration may clear state.active; the check below reads the flag under the
            // state monitor, the same lock cancelTracking takes.
            BackgroundService.getSensorAccess().startCalibration(state, sensor, config, ipsModel);

            // Registration and the tracking flag change together under the state lock, so a
            // concurrent cancelTracking cannot slip in between them.
            synchronized (state) {
                if (state.active) {
                    registerObservers(true);
                    tracking = true;
                } else {
                    // markAsFailed
                    cancelTracking();
                }
            }
        }
    }

    /**
     * Signals the tracking thread to stop its work.
     */
    public void cancelTracking() {
        // Clears both flags and removes the observers in one step under the state lock; current is
        // reset so a later startTracking can create a new instance.
        synchronized (state) {
            tracking = false;
            state.active = false;

            registerObservers(false);
            current = null; //(to be able to run another TrackingThread from UI)
        }
    }

    /**
     * Registers or unregisters all configured observers on the {@link com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess}.
     *
     * @param bUnregister If true observers are registered, otherwise deregistered
     */
    private void registerObservers(boolean bUnregister) {
        // With no observers, or with no sensor access, nothing is done; the missing-access case is
        // only logged.
        if (positionObservers != null) {
            BELTAVIOSensorAccess sensorAccess = BackgroundService.getSensorAccess();
            if (sensorAccess != null) {
                for (SensorPositionListener posObserver : positionObservers) {
                    if (bUnregister) {
                        sensorAccess.addListener(posObserver);
                    } else {
                        sensorAccess.removeListener(posObserver);
                    }
                }
            } else {
                Log.e("StartTrackingThread", "registerPositionObservers(" + bUnregister + ") cannot be executed, sensorAccess=null");
            }
        }
    }

    /**
     * Entry point to start tracking, thread is locked at this point, so that we do not
     * run multiple startups at the same time
     *
     * @param config Configuration (map start..)
     * @param sensor Sensor to do headingCorrection
     * @param ipsModel IPS-model to define the map IPS-Accessed nodes
     * @param positionObservers Permanent observers of position data
     */
    public static void startTracking(UtmCoordinate config, HeadingCorrection sensor, RegionNode ipsModel, SensorPositionListener... positionObservers) {
        // LOCK serialises startups, so a second call waits here until the first has finished.
        synchronized (LOCK) {
            // While current is set, a further call returns without starting anything.
            if (current == null) {
                current = new TrackingThread(config, sensor, ipsModel, positionObservers);
                // run() executes synchronously on the caller, so join() on a thread that was never
                // started returns at once.
                current.run();
                try {
                    current.join();
                    //Wait until the start of tracking has finished.
                    //If tracking did not start, set the current thread to null so an other
                    // startup can occur to check a new position; otherwise keep it for stopTracking
                    if (!tracking)
                        current = null;
                } catch (Exception e) {
                    // current may already be null if cancelTracking ran during startup.
                    if (current != null)
                        current.cancelTracking();
                }
            }
        }
    }

    /**
     * Cancels the current tracking thread, if there is one.
     */
    public static void stopTracking() {
        // Reads current without LOCK, so it can race with startTracking resetting it to null.
        if (current != null)
            current.cancelTracking();
    }

    /**
     * Join on the current thread
     */
    public static void awaitTracking() {
        if (current != null) {
            try {
                current.join();
            } catch (InterruptedException e) {
                current.cancelTracking();
            }
        }
    }

    /**
     * Static, so it reflects whichever instance last changed it.
     */
    public static boolean isTracking() {
        return tracking;
    }
}
