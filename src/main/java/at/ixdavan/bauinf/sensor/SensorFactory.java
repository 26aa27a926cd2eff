package at.ixdavan.bauinf.sensor;

/**
 * Builds a command from already decoded floating point values rather than from a stream.
 */
public interface SensorFactory {
    /**
     * @param raw    the raw floating point values from the sensor
     * @return       the newly created sensor command
     */
    SensorCommand create(double[] raw);
}
