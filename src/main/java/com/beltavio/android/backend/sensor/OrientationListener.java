/*
 * Writes orientation-sensor angles into the shared SensorBuffer after letting it queue the
 * previous state, with accuracy kept separate from the acceleration accuracy.
 */
package com.beltavio.android.backend.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class OrientationListener implements SensorEventListener
{
    final SensorBuffer data;

    public OrientationListener(SensorBuffer sensorBuffer)
    {
        this.data = sensorBuffer;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(final SensorEvent event)
    {
        data.enqueueSample(event.timestamp);
        data.orientationAccuracy = event.accuracy;
        // Android orders orientation values as azimuth, pitch, roll, hence the shuffled indices.
        data.pitch = event.values[1]; // [deg]
        data.roll = event.values[2]; // [deg]
        data.yaw = event.values[0]; // [north == 0deg]
    }
}
