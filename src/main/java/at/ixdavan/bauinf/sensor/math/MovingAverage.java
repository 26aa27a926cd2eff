package at.ixdavan.bauinf.sensor.math;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Moving average over the last windowSize samples; the window is reset when a
 * sample differs from the previous one by more than 80% of the current average's magnitude.
 */
public class MovingAverage {

    private final Queue<Double> window = new LinkedList<Double>();
    private double average = 0;
    private double sum = 0;
    private int windowSize = 0;
    private double lastValue = 0;

    public MovingAverage(int windowSize) {
        this.windowSize = windowSize;
    }

    public double addSample(double num) {
        // Clear the window if there is a decisive break
        if (Math.abs(lastValue - num) > Math.abs(average) * 0.80) {
            window.clear();
            sum = 0;
        }

        sum += num;
        window.add(num);

        // Keeps at most windowSize samples. A windowSize of 0 still keeps one sample.
        if (window.size() > windowSize) {
            sum -= window.remove();
        }

        lastValue = num;
        return average = sum / window.size();
    }

    public double getAverage() {
        return average;
    }
}
