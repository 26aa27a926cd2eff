/*
 * Reports a sensor agent, whether it is active, and text details about it.
 */
package at.ixdavan.bauinf.sensor;

import java.util.List;

public interface SensorAgentInfo {

    boolean isActive();

    AbstractSensorAgent getAgent();
    List<String> getDetails();
}
