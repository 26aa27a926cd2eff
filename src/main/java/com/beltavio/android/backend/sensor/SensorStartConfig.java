/*
 * Holds the start settings for one sensor and decides whether that sensor is ready. The settings
 * are its type, whether it is required, its name, an optional description and its data filter.
 * isReady() picks a check by sensor type. A barometer is always ready. The ISU sensor needs a
 * proxy set through setIsuProxy() and a library state past calibration and warm-up. Every other
 * type needs a ready checker set through setReadyChecker().
 */
package com.beltavio.android.backend.sensor;

import android.util.Log;

import at.ixdavan.bauinf.sensor.PositionTransformer;
import at.ixdavan.bauinf.sensor.SensorDataFilter;
import at.ixdavan.bauinf.sensor.SensorType;

import com.beltavio.android.backend.comm.ruag.ble.IsuProxy;
import com.beltavio.android.backend.comm.ruag.ble.LibState;

public class SensorStartConfig {
    
    private static final String TAG = SensorStartConfig.class.getSimpleName();

    private SensorType sensorType = null;
    private boolean required = false;
    private String name = "";
    private String description = "";
    private SensorDataFilter listener = null;
    private PositionTransformer readyChecker = null;
    private IsuProxy isuProxy = null;
    
    public SensorStartConfig(boolean required, String name, SensorType sensorType, String description, SensorDataFilter listener) {
        this.sensorType = sensorType;
        this.name = name;
        this.required = required;
        this.description = description;
        this.listener = listener; 
    }
    
    /**
     * Same as the full constructor, with an empty description.
     */
    public SensorStartConfig(boolean required, String name, SensorType sensorType, SensorDataFilter listener) {
        this(required, name, sensorType, "", listener);
    }
    
    public SensorType getSensorType() {
        return this.sensorType;
    }
    
    public boolean isRequired() {
        return this.required;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    /**
     * sensorType must not be null here, since switching on a null enum throws
     * NullPointerException.
     */
    public boolean isReady(boolean assumeStarted) {
		boolean ready = true;

		switch (this.sensorType) {
		case BAROMETER:
			// do nothing for barometer
			break;
		case BELTAVIO_ISU_BLE:
			if (this.isuProxy != null) {
				LibState libState = this.isuProxy.getLibState();
				// A LibState of CALIBRATING or IMU_WARMUP means not ready; any other state counts
				// as ready.
				if (libState.equals(LibState.CALIBRATING)
						|| libState.equals(LibState.IMU_WARMUP)) {
					ready = false;
				}
				Log.i(TAG, "BELTAVIO ISU Sensor is" + (ready ? " " : " not ") + "ready to go with state " + libState.toString());
			} else {
				Log.i(TAG, "IsuProxy has to be set in SensorStartConfig for BELTAVIO ISU Sensor to work (" +
						"Please use setSensorIsuProxy(IsuProxy isuProxy))");
				ready = false;
			}
			break;
		default:
            // With assumeStarted false, an available checker is enough, so an available but not
            // yet running sensor reports ready. With assumeStarted true, readyChecker.isReady()
            // must also hold. A null checker always gives not ready.
            if (this.readyChecker != null && this.readyChecker.isAvailable() && (!assumeStarted || this.readyChecker.isReady() == true)) {
                // Sensor is available and running = do nothing
            } else {
                ready = false;
            }
            break;
        }
        return ready;
    }
    
    public void setReadyChecker(PositionTransformer checker) {
        this.readyChecker = checker;
    }
    
    public void setIsuProxy(IsuProxy isuProxy) {
		this.isuProxy = isuProxy;
	}

	public SensorDataFilter getListener() {
        return this.listener;
    }
}
