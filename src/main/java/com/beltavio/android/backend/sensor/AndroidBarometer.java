/*
 * Registers the device's default pressure sensor on construction and feeds its readings into
 * BarometerSample requests through AndroidSensorBuffer. The listener owned by the buffer queues
 * timestamped values, and accept blocks on that queue and copies the next pair into the request.
 * The registered flag and the two lists record what unregisterSensors has to undo, whether it is
 * called through reset or at the start of another registerSensors call.
 */
package com.beltavio.android.backend.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorDataFilter;
import at.ixdavan.bauinf.sensor.pressure.BarometerSample;

import com.beltavio.android.backend.utils.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers data from the Android barometer and hands it to the sensor commands.
 */
public class AndroidBarometer implements SensorDataFilter {

    /**
     * Buffer that collects the measurements of the sensor.
     */	

    protected final AndroidSensorBuffer buffer = new AndroidSensorBuffer();
    /**
     * Passed to registerListener as the sampling delay; 0 is the value of
     * SensorManager.SENSOR_DELAY_FASTEST.
     */
    private int count = 0;							// update latency of sensor (0 = lowest)
    protected boolean registered = false;
    private List<Sensor> sensors = new ArrayList<Sensor>();
    private List<SensorEventListener> listeners = new ArrayList<SensorEventListener>();
    private SensorManager sensorManager;


    /**
     * Create and register a listener for the android sensors.
     */
    public AndroidBarometer(){
        final Context context = AppHelper.getContext();
        AppHelper.getContext();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        registerSensors();
    }

    @Override
    public boolean accept(final SensorCommand request){
        // Blocks until the buffer holds a sample. Null comes back before the first reading or
        // after an interrupt, and then the request keeps its previous values.
        final double[] t = buffer.nextSample();
        if (t != null){
            ((BarometerSample) request).setValues(t);
        }
        return request.getRunning();
    }

    @Override
    public synchronized void reset(){
        unregisterSensors();
    }

    public synchronized void unregisterSensors(){
        // Listeners are only detached while registered, but the lists are cleared and the flag
        // reset in every case.
        if ((sensorManager != null) && (registered)){
            for (SensorEventListener listener: listeners){
                sensorManager.unregisterListener(listener);
            }
        }
        sensors.clear();
        listeners.clear();
        Log.d("unregisterSensors()", "Sensors unregistered.");
        registered = false;
    }

    public boolean isRegistered(){
        return registered;
    }

    protected void registerSensors(){
        boolean success = false;
        // Starts from an unregistered state, so a repeated call never adds a second listener.
        unregisterSensors();
        if ((sensorManager != null) && (!registered)){
            boolean state;
            final List<Integer> sensorList = new ArrayList<Integer>();
            SensorEventListener listener = null;
                Sensor sensor = sensorManager.getDefaultSensor(
                        Sensor.TYPE_PRESSURE);
                // Devices without a pressure sensor leave registered false, which SensorPackage
                // reports to the user with a toast.
                if (sensor != null){
                    listener = buffer.listener;
                    state = sensorManager.registerListener(listener,
                            sensor,
                            count);
                    success = state;
                    Log.d("registerSensors()", "Sensor " + sensor.getName() + ((state)? " " : " not ") + "registered.");
                } else {
                    state = false;
                }
                if (state){
                    sensors.add(sensor);
                    listeners.add(listener);
                }

            registered = success;
        }
    }
}
