/*
 * Copies raw accelerometer events into a shared SensorBuffer. It first lets the buffer queue the
 * previous state, then stores the accuracy and the three axes, optionally minus a scaled offset.
 */
package com.beltavio.android.backend.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class AccelerationListener implements SensorEventListener
{
    final SensorBuffer data;

    public AccelerationListener(SensorBuffer sensorBuffer)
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
        data.accuracy = event.accuracy;

        data.accelX = event.values[0]; // [m/s2]
        data.accelY = event.values[1];
        data.accelZ = event.values[2];

        // With correctionRate 0.5, correctionZ 2.0 and correctionFactor 1.5, accelZ drops by 1.5;
        // X and Y ignore the factor.
        if ( data.correctionEnabled )
        {
            data.accelX -= (float)(data.correctionRate * data.correctionX);
            data.accelY -= (float)(data.correctionRate * data.correctionY);
            data.accelZ -= (float)(data.correctionRate * data.correctionZ * data.correctionFactor);
        }
    }
}
