package at.ixdavan.bauinf.sensor;

import org.apache.log4j.Logger;

/**
 * Monitors timestamps read from a sequence of measurements for being 
 * contained in plausible intervals.
 * 
 * <p>Timestamps are on time, if their absolute distance to the previous timestamp 
 * does not exceed the difference as calculated with the two previous timestamps.</p>
 * 
 */
public class JitterMonitor {
    /**
     * Used both as the upper factor and, via 2 - tolerance, as the lower factor of the last delta.
     */
    public static final double DEFAULT_TOLERANCE = 1.1;
    /** logger for this class */
    private static final Logger logger = Logger.getLogger(JitterMonitor.class);
    
    /** timestamp of last command */
    private long lastTime = -1;
    /** difference between last two timestamps */
    private long lastDelta = -1;
    /** number of jitters detected by {@link #checkTimestamp} so far */
    private int jitterCount = 0;
    /** total number of received data commands */
    private int sampleCount = 0;
    /** relative jitter tolerance, (time-delta-tolerance + 1) is max factor of allowed jitter */
    private final double tolerance;


    /**
     * Create monitor with given tolerance.
     * 
     * @param jitterTolerance       relative jitter tolerance, (time-delta-tolerance + 1) is max factor of allowed jitter 
     */
    public JitterMonitor(double jitterTolerance) {
        this.tolerance = jitterTolerance;        
    }
    
    /**
     * Create monitor with default tolerance {@value #DEFAULT_TOLERANCE}.
     */
    public JitterMonitor() {
        this(DEFAULT_TOLERANCE);
    }
    

    /**
     * @return the number of jitters detected by {@link #checkTimestamp} so far
     */
    public int getJitterCount() {
        return jitterCount;
    }

    /**
     * @return relative jitter tolerance, (time-delta-tolerance + 1) is max factor of allowed jitter 
     */
    public double getTolerance() {
        return tolerance;
    }


    /**
     * Check if timestamp is consistent with previous timestamps.
     * 
     * @param timestamp  the timestamp to check
     * @return <code>true</code> if the time delta lies within the tolerated window
     */
    public boolean checkTimestamp(long timestamp) {
        boolean isValid = true;

        sampleCount++;
        
        // The first timestamp only sets lastTime. The second only sets lastDelta.
        if (lastTime >= 0) {
            long timeDelta = Math.abs(timestamp - lastTime);

            // once a previous delta is known, the new delta can be checked against it
            if (lastDelta > 0) {
                // With tolerance 1.1 and a last delta of 100, maxDelta is 90 and minDelta is 110.
                double maxDelta = (2 - tolerance) * lastDelta;
                double minDelta = tolerance * lastDelta;
                
                // Marks a delta outside the window as jitter, despite the swapped names: lower
                // bound (2 - tolerance) * lastDelta, upper bound tolerance * lastDelta.
                if (timeDelta < maxDelta || timeDelta > minDelta) {
                    isValid = false;
                }
                
                if (!isValid) {
                    jitterCount++;
                    
                    String msg = "jitter #" + sampleCount + " to high (time=" + timestamp;
                    msg += " jitter=" + (timeDelta - lastDelta);
                    msg += " time-delta=" + timeDelta;
                    msg += " time-delta-window [" + maxDelta + ", " + minDelta + "]";
                    logger.info(msg);
                }
            }
            
            // set delta only for first two timestamps or valid commands
            if (isValid) {
                // A jittered delta never becomes the reference, so one outlier does not widen the
                // next window.
                lastDelta = timeDelta;    
            }
        }
        // Updated even for invalid samples, so the next delta is measured from this timestamp.
        lastTime = timestamp;
        
        return isValid;
    }
}
