/*
 * Wires a Bluetooth IMU of type LPMS_B_BT into the sensor framework. The constructor builds a
 * driver with the minimal data configuration and wraps it, together with the given filter, a
 * time-tick filter and the IMU sample threshold, in a ContinuousAgent. It then starts the
 * framework's gathering thread for that agent at once. getDetails derives header lines from the
 * driver's configuration.
 */
package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.SensorAgentInfo;
import at.ixdavan.bauinf.sensor.SensorDataFilter;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.lpms.DataConfiguration;
import at.ixdavan.bauinf.sensor.lpms.LpmsHeaderReader;
import at.ixdavan.bauinf.sensor.lpms.LpmsTimeTickFilter;
import at.ixdavan.bauinf.sensor.lpms.stream.LpmsSample;

import java.util.ArrayList;
import java.util.List;

public class LpmsSensorProvider implements SensorAgentInfo
{
    private AbstractSensorAgent sensor = null;
    private LpmsSample lpmsDriver;

    public LpmsSensorProvider(SensorDataFilter sensFilter)
    {
        SensorId sensorId = new SensorId(SensorType.LPMS_B_BT, "LpmsBT");

        lpmsDriver = new LpmsSample(new DataConfiguration(DataConfiguration.MINIMAL_CONFIG));

        this.sensor = new ContinuousAgent(sensFilter,
                                          sensorId,
                                          lpmsDriver,
                                          new LpmsTimeTickFilter(),
                                          SensorManager.IMU_SAMPLE_THRESHOLD);
        // This SensorManager is the framework class, not Android's; gathering starts inside the
        // constructor, so no separate start call is needed.
        SensorManager.startGatheringThread(sensor);
    }

    @Override
    public AbstractSensorAgent getAgent()
    {
        return sensor;
    }

    @Override
    public List<String> getDetails()
    {
        List<String> details = new ArrayList<String>();
        if ( isActive() )
            details = LpmsHeaderReader.toHeaderLines(lpmsDriver.getConfig());

        return details;
    }

    @Override
    public boolean isActive()
    {
        // sensor is assigned in the constructor, so any constructed instance reports active.
        return sensor != null;
    }
}
