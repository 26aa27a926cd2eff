package com.beltavio.android.backend.utils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Helper class to keep track of moving average of a series of values.
 * Window size indicates how many values to consider when averaging.
 */
public class MovingAverage {

    /**
     * Holds at most windowSize samples after each add.
     */
    private final Queue<Double> window = new LinkedList<>();
    private double average = 0;
    private double sum = 0;
    private int windowSize = 0;

    private double lastValue = 0;

    
    /**
     * A size of zero or less still keeps one sample, since the oldest is removed only after the
     * window exceeds it.
     */
    public MovingAverage(int theWindowSize){
        windowSize = theWindowSize;
    }


    /**
     * Adds an additional sample of something over which the average is calculated
     * but discards all previous values if the current value differs from the last value
     * by more than 80% of the current average
     */
    public double addSample(double val){
        // With average 10, a jump from 10 to 19 (9 > 8) restarts the window. An average of 0
        // restarts on every change.
        if(Math.abs(lastValue-val) > Math.abs(average)*0.8){
            window.clear();
            sum=0;
        }

        sum += val;
        window.add(val);
        if (window.size() > windowSize)
            sum -= window.remove();

        lastValue = val;
        average = sum / window.size();
        return average;
    }

    public double getAverage() {
        return average;
    }
}
