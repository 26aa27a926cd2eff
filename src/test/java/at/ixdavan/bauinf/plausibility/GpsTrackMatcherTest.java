/*
 * Runs a GpsTrackMatcher against a real SensorManager registered in the global application state,
 * using sensor agents that accept no data. The matcher stays inactive while only a barometer runs.
 * It takes the GPS sensor as its source as soon as that sensor is started, and goes inactive again
 * when that sensor is stopped by its id.
 */
package at.ixdavan.bauinf.plausibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.DataFormatter;
import at.ixdavan.bauinf.sensor.SensorAgentInfo;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorDataFilter;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorTestSupport;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.nmea.NmeaReader;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The GPS track matcher takes the first GPS sensor of the sensor manager as its source and lets go
 * of it when that sensor stops.
 */
public class GpsTrackMatcherTest {

    /**
     * The test registers a SensorManager globally, so the state is reset to keep it from leaking
     * into other tests.
     */
    @After
    public void tearDown() {
        ApplicationState.reset();
    }

    private static SensorAgentInfo agent(SensorType type) {
        // The agent's filter accepts no command, so the sensor produces no data. Only its type and
        // running state matter to the matcher.
        final AbstractSensorAgent agent = new ContinuousAgent(new SensorDataFilter() {
            public void reset() { }
            public boolean accept(SensorCommand sample) { return false; }
        }, new SensorId(type, "x"), new NmeaReader(), DataFormatter.IDENTITY, 1);
        return new SensorAgentInfo() {
            public boolean isActive() { return true; }
            public AbstractSensorAgent getAgent() { return agent; }
            public List<String> getDetails() { return Collections.emptyList(); }
        };
    }

    @Test
    public void picksFirstGpsSensorAndStopsWithIt() {
        SensorTestSupport.general();
        SensorManager sensors = new SensorManager();
        ApplicationState.setSensorManager(sensors);
        sensors.startSensor(agent(SensorType.BAROMETER), false);
        // The matcher is built only after the sensor manager is registered, and after a barometer
        // has started, so it has no GPS sensor to pick yet.
        GpsTrackMatcher matcher = new GpsTrackMatcher(true);
        assertFalse(matcher.isActive());

        sensors.startSensor(agent(SensorType.GT750GPS), false);
        assertTrue(matcher.isActive());
        // The package-private gpsSource field is read directly to check which sensor was picked.
        assertEquals(SensorType.GT750GPS, matcher.gpsSource.getAgent().getInfo().type);

        // The sensor is stopped through a new SensorId with the same type and name "x", so the
        // manager must match ids by value.
        sensors.stopSensor(new SensorId(SensorType.GT750GPS, "x"));
        assertFalse(matcher.isActive());
    }
}
