/*
 * Supplies samples from the phone's own sensors to the sensor framework as a SensorDataFilter.
 * Construction fetches Android's SensorManager, sets whether the shared SensorBuffer queues rows,
 * and registers one acceleration listener plus the orientation listener, all writing to that
 * buffer. accept then blocks for the next buffered row and copies it into the framework's sample,
 * while unregisterSensors and reset detach every recorded listener.
 */
package com.beltavio.android.backend.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorDataFilter;
import at.ixdavan.bauinf.sensor.android.SensorSample;
import com.beltavio.android.backend.utils.AppHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidSensors implements SensorDataFilter
{
    /**
     * Lookup tables between delay names, rate labels, accuracy labels and Android's integer
     * constants; the delay values 0, 1 and 2 equal Android's FASTEST, GAME and UI constants.
     */
    private static final Map<String, Integer> delayByName = new HashMap<String, Integer>();
    private static final Map<Integer, String> delayNames = new HashMap<Integer, String>();
    private static final Map<Integer, String> rateLabels = new HashMap<Integer, String>();
    private static final Map<Integer, String> accuracyLabels = new HashMap<Integer, String>();
    protected final SensorBuffer buffer = new SensorBuffer();
    private SensorManager sensorManager;
    /**
     * Passed unchanged to every registerListener call, so all sensors share this rate.
     */
    private int sensorDelay = 0; // android SensorManager.SENSOR_DELAY_FASTEST
    /**
     * True only when both an acceleration sensor and the orientation sensor were registered.
     */
    protected boolean registered = false;
    /**
     * Together with listeners, records only successful registrations, so unregisterSensors
     * detaches exactly those.
     */
    private List<Sensor> sensors = new ArrayList<Sensor>();
    private List<SensorEventListener> listeners = new ArrayList<SensorEventListener>();

    // initialize static maps & vars
    static
    {
        delayByName.put("SENSOR_DELAY_FASTEST", 0);
        delayByName.put("SENSOR_DELAY_GAME", 1);
        delayByName.put("SENSOR_DELAY_UI", 2);

        delayNames.put(delayByName.get("SENSOR_DELAY_FASTEST"), "SENSOR_DELAY_FASTEST");
        delayNames.put(delayByName.get("SENSOR_DELAY_GAME"), "SENSOR_DELAY_GAME");
        delayNames.put(delayByName.get("SENSOR_DELAY_UI"), "SENSOR_DELAY_UI");
        delayNames.put(delayByName.get("SENSOR_DELAY_NORMAL"), "SENSOR_DELAY_NORMAL");

        rateLabels.put(SensorManager.SENSOR_DELAY_FASTEST, "ca. 50Hz");
        rateLabels.put(SensorManager.SENSOR_DELAY_GAME, "ca. 25Hz");
        rateLabels.put(SensorManager.SENSOR_DELAY_NORMAL, "ca. 5Hz");
        rateLabels.put(SensorManager.SENSOR_DELAY_UI, "ca. ? Hz");

        accuracyLabels.put(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, "ACCURACY_HIGH");
        accuracyLabels.put(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, "ACCURACY_MEDIUM");
        accuracyLabels.put(SensorManager.SENSOR_STATUS_ACCURACY_LOW, "ACCURACY_LOW");
        accuracyLabels.put(SensorManager.SENSOR_STATUS_UNRELIABLE, "ACCURACY_UNRELIABLE");
    }

    /**
     * Instantiate all available sensors from internal phone sensors (AndroidSensors)
     *
     * @param useQueue Set to 'true' when the result-queue (<SensorSample>) is actually read-out
     */
    public AndroidSensors(final boolean useQueue)
    {
        // Without a SensorManager nothing is registered and registered stays false.
        sensorManager = (SensorManager)AppHelper.getContext().getSystemService(AppHelper.getContext().SENSOR_SERVICE);
        // Queueing is set before registration, so when enabled, rows from the very first events
        // are queued.
        setQueueing(useQueue);
        registerSensors();
    }

    protected void registerSensors()
    {
        // Starting from a clean state avoids double registration; because this also clears
        // registered, the check below depends only on the manager.
        unregisterSensors();
        if ( sensorManager != null && !registered )
        {
            final Collection<Sensor> unregistered = new ArrayList<Sensor>();
            boolean b1, b2;
            b1 = b2 = true;

            Sensor sensor;

            SensorEventListener sensorEventListener = null;
            // FIRST: search for the linear acceleration sensor
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            // Linear acceleration is preferred; its listener adds gravity back to Z, while the raw
            // accelerometer fallback may subtract a configured offset.
            if ( sensor != null )
            {
                sensorEventListener = buffer.gravityListener;
                b1 &= sensorManager.registerListener(sensorEventListener, sensor, sensorDelay);
                Log.d("registerSensors()", "Sensor " + sensor.getName() + (b1 ? " " : " not ") + "registered.");
            }
            else
            {
                // SECOND: search for acceleration sensors
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if ( sensor != null )
                {
                    sensorEventListener = buffer.accelerationListener;
                    b1 &= sensorManager.registerListener(sensorEventListener, sensor, sensorDelay);
                    Log.d("registerSensors()", "Sensor " + sensor.getName() + (b1 ? " " : " not ") + "registered.");
                }
                else
                {
                    // With no acceleration sensor at all, nothing is recorded and registered ends
                    // false.
                    b1 = false;
                }
            }

            // add listener & sensor for later deregistration
            if ( b1 )
            {
                sensors.add(sensor);
                listeners.add(sensorEventListener);
            }

            // THIRD: register and use the ORIENTATION sensor
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            // Orientation is handled independently, so orientation rows can still arrive when no
            // acceleration sensor registered.
            if ( sensor != null )
            {
                SensorEventListener orientationListener = buffer.orientationListener;
                b2 &= sensorManager.registerListener(orientationListener, sensor, sensorDelay);
                Log.d("registerSensors()", "Sensor " + sensor.getName() + (b2 ? " " : " not ") + "registered.");

                // add listener & sensor for later deregistration
                if ( b2 )
                {
                    sensors.add(sensor);
                    listeners.add(orientationListener);
                }
            }
            else
            {
                Log.e("registerSensors()", "Sensor 3 was not found.");
                b2 &= false;
            }

            // Uses a non-short-circuit AND of both outcomes; if either fails, registered is false
            // while the successful listener stays active and recorded.
            registered = b1 & b2;
        }
    } // registerSensors()

    /**
     * All recorded listeners are unregistered, even after a partial registration; the lists are
     * cleared in every case.
     */
    public synchronized void unregisterSensors()
    {
        // unregisterListener(listener) detaches that listener from every sensor it was registered
        // for.
        if ( sensorManager != null )
        {
            for ( SensorEventListener listener : listeners )
                sensorManager.unregisterListener(listener);
        }
        sensors.clear();
        listeners.clear();
        Log.d("unregisterSensors()", "Sensors unregistered.");
        registered = false;
    }

    public boolean isRegistered()
    {
        return registered;
    }

    /**
     * Casts the command to SensorSample and blocks on the buffer's queue, so the caller's thread
     * waits until a row exists; it returns the command's own running flag.
     */
    @Override
    public boolean accept(SensorCommand sensor)
    {
        ((SensorSample)sensor).setValues(buffer.takeSample()); // blocks until a sample is available

        return sensor.getRunning();
    }

    /**
     * Only detaches listeners; rows already queued stay in the buffer.
     */
    @Override
    public synchronized void reset()
    {
        unregisterSensors();
    }

    /**
     * Can be toggled while registered and takes effect at the next row.
     */
    public void setQueueing(final boolean enabled)
    {
        buffer.setQueueing(enabled);
    }
}
