/*
 * Mean and sample standard deviation over the first length elements of an array.
 */
package at.ixdavan.bauinf.sensor.math;

public class Statistics {

    public static double stdDev(final double values[], final int length) {
        double mean = mean(values, length);
        double std = 0;
        for (int i = 0; i < length; i++) {
            std += Math.pow(values[i] - mean, 2);
        }
        // Divides by length - 1: {2, 4} gives √2, and a single value gives NaN.
        return Math.sqrt(std / (length - 1));
    }

    public static double mean(final double values[], final int length) {
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += values[i];
        }
        return sum / length;
    }
}
