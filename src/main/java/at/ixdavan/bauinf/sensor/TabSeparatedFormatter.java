package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.ConfigRegistry;

public abstract class TabSeparatedFormatter implements DataFormatter {
    /**
     * Read once for each formatter instance when it is built.
     */
    private final boolean logWithSystemTime = ConfigRegistry.getConfig("General").getBoolean("log_with_system_time", false);
    private double startTime = -1;


    /**
     * Formats the values of the command as a tab separated line.
     * @return the formatted line
     */
    @Override
    public String format(SensorCommand anyCommand) {
        double[] values = extractValues(anyCommand);
        
        // recalculate time values
        double time = values[0];

        if (!logWithSystemTime) {
            // The start time comes from getZ of the first command formatted, not from values[0]. A
            // value of 0 or less keeps it reset, so it is read again.
            if (startTime <= 0){
                startTime = anyCommand.getZ();
            }

            // Gives time relative to the start; with system time logging on, values[0] is used as
            // it is.
            time -= startTime;
        }
        
        StringBuilder result = new StringBuilder(values.length * 4);
        result.append(time).append('\t');
        
        // add values to output string
        for (int i = 1; i < values.length; i++) {
            result.append(values[i]).append('\t');
        }
        
        // remove last tab char
        result.deleteCharAt(result.length() - 1);

        return result.toString();
    }


    /**
     * Cast anyCommand to a specific type and returns it's values.
     * @param anyCommand the command to extract the values from
     * @return values
     */
    protected abstract double[] extractValues(SensorCommand anyCommand);
}
