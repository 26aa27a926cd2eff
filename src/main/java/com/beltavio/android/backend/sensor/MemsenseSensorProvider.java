/*
 * Wires an IMU of type MEMSENSE into the sensor framework. It pairs the wireless command driver
 * with a timestamp corrector in a ContinuousAgent that feeds the given filter, then starts
 * gathering at once. Unlike the driver-configured providers, its details are one fixed header
 * line.
 */
package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.SensorAgentInfo;
import at.ixdavan.bauinf.sensor.SensorDataFilter;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd.MEMSENSE_DATA;
import at.ixdavan.bauinf.sensor.memsense.MemsenseTimestampCorrector;

import java.util.ArrayList;
import java.util.List;

public class MemsenseSensorProvider implements SensorAgentInfo
{
    private AbstractSensorAgent sensor = null;

    public MemsenseSensorProvider(SensorDataFilter sensFilter)
    {
        SensorId sensorId = new SensorId(SensorType.MEMSENSE, "MemsenseBT");

        this.sensor = new ContinuousAgent(sensFilter,
                                          sensorId,
                                          new MemSenseWirelessIMUCmd(),
                                          new MemsenseTimestampCorrector(),
                                          SensorManager.IMU_SAMPLE_THRESHOLD);
        // Uses the framework's SensorManager, not Android's; the gathering thread starts before
        // the constructor returns.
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
        // Added without checking isActive, since this header does not depend on any driver
        // configuration.
        details.add(MEMSENSE_DATA.getHeaderLine());

        return details;
    }

    @Override
    public boolean isActive()
    {
        return sensor != null;
    }
}
