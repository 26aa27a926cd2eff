/*
 * Feeds linear-acceleration events into the shared SensorBuffer like the raw accelerometer
 * listener, but shifts Z by a constant 9.81 so values resemble readings that include gravity.
 */
package com.beltavio.android.backend.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class GravityAccelerationListener implements SensorEventListener
{
    final SensorBuffer data;

    public GravityAccelerationListener(SensorBuffer sensorBuffer)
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
        // Must precede the field writes so that the queued row holds the previous event's values.
        data.enqueueSample(event.timestamp);
        data.accuracy = event.accuracy;

        data.accelX = event.values[0]; // [m/s2]
        data.accelY = event.values[1];
        data.accelZ = event.values[2] + 9.81f; // add gravity back to the linear acceleration
    }
}
