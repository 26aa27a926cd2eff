/*
 * Turns a sensor command into another command and into text; IDENTITY returns the command
 * unchanged and formats it with toString.
 */
package at.ixdavan.bauinf.sensor;

public interface DataFormatter {
    public static final DataFormatter IDENTITY = new DataFormatter() {
        @Override
        public SensorCommand convert(SensorCommand data) {
            return data;
        }

        @Override
        public String format(SensorCommand data) {
            return data.toString();
        }
    }; 

    SensorCommand convert(SensorCommand data);
    String format(SensorCommand data);
}
