/*
 * Wires a Bluetooth IMU of type YEI_3SPACE_BT into the sensor framework. The constructor builds a
 * driver with the minimal data configuration and wraps it, together with the given filter, a tick
 * plausibility filter and the IMU sample threshold, in a YeiSensorAgent. It then starts the
 * framework's gathering thread at once. getDetails turns the driver's configuration into header
 * lines.
 */
package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.SensorAgentInfo;
import at.ixdavan.bauinf.sensor.SensorDataFilter;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.YeiSensorAgent;
import at.ixdavan.bauinf.sensor.yei.DataConfig;
import at.ixdavan.bauinf.sensor.yei.TickPlausibilityFilter;
import at.ixdavan.bauinf.sensor.yei.YeiHeaderReader;
import at.ixdavan.bauinf.sensor.yei.protocol.YeiSample;

import java.util.ArrayList;
import java.util.List;

public class YeiSensorProvider implements SensorAgentInfo
{
    private AbstractSensorAgent sensor = null;
    private YeiSample yeiDriver;

    public YeiSensorProvider(SensorDataFilter sensFilter)
    {
        SensorId sensorId = new SensorId(SensorType.YEI_3SPACE_BT, "YeiBT");

        yeiDriver = new YeiSample(new DataConfig(DataConfig.MINIMAL_CONFIG));
        this.sensor = new YeiSensorAgent(sensFilter, sensorId, yeiDriver, new TickPlausibilityFilter(false), SensorManager.IMU_SAMPLE_THRESHOLD);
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
        // Always true after construction, so the header lines replace the empty default list.
        if ( isActive() )
            details = YeiHeaderReader.toHeaderLines(yeiDriver.getConfig());

        return details;
    }

    @Override
    public boolean isActive()
    {
        return sensor != null;
    }
}
