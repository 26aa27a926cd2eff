package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FrequencyFilter extends PositionFilter {
    public static final double DEFAULT_TOLERANCE_FACTOR = 0.1;
    public static final double EPSILON = 1e-6;

    /** logger for this class */
    private static final Logger logger = Logger.getLogger(FrequencyFilter.class);
    
    private boolean frequencyViolated = false;
    
    private RawPosition lastPosition = null;
    private final double frequency;
    private final double toleranceFactor;
    private final double period;
    private final double tolerance;


    /**
     * Create new filter for given frequency.
     * 
     * @param posFrequency           the desired position frequency
     * @param tolerance              the accaptable margin for the time delta between two positions, as factor of the period 
     */
    public FrequencyFilter(double posFrequency, double tolerance) {
        // posFrequency must not be zero, since the period is its reciprocal.
        this.frequency = posFrequency;
        this.toleranceFactor = tolerance;
        this.period = 1 / posFrequency;
        // EPSILON keeps the window edges from rejecting deltas that miss period ± tolerance only
        // by rounding. At 1 Hz and factor 0.1 the window is roughly [0.9, 1.1] time units.
        this.tolerance = period * tolerance + EPSILON;
    }


    /**
     * Create new filter for frequency from config variable <code>position_filter_frequency</code> and
     * factor from config <code>position_filter_frequency_tolerance_factor</code> 
     */
    public FrequencyFilter() {
        this(
            ConfigRegistry.getConfig("General").getDouble("position_filter_frequency", 1.0),
            ConfigRegistry.getConfig("General").getDouble("position_filter_frequency_tolerance_factor", DEFAULT_TOLERANCE_FACTOR)
        );
    }


    public double getToleranceFactor() {
        return toleranceFactor;
    }

    /**
     * @return the frequency
     */
    public double getFrequency() {
        return frequency;
    }

    
    /**
     * Check if positions are provided with configured frequency.
     * 
     * @param positions         the list of not yet filtered positions
     * @return                  the filtered list of positions (may be empty), never <code>null</code> 
     */
    @Override
    public List<RawPosition> filter(List<RawPosition> positions) {
        List<RawPosition> filteredList = new ArrayList<RawPosition>();

        for (RawPosition curPos : positions) {
            // Throws IllegalArgumentException if the algorithm ID differs from the first one seen.
            validateAlgorithm(curPos);

            if (lastPosition != null) {
                // lastPosition persists across calls, so the first position of a batch is checked
                // against the previous batch.
                double timeDelta = curPos.timestamp - lastPosition.timestamp;
                
                // check if time delta is OK
                if (timeDelta >= period - tolerance) {
                    // check in addition if the ideal frequency was hit
                    if (timeDelta > period + tolerance) {
                        // A delta that is too long is still passed on. Only the flag is set and a
                        // warning logged.
                        frequencyViolated = true;
                        String msg = "Positions cannot be provided with the necessary frequency (" + frequency + "). ";
                        msg += "Time delta: " + timeDelta;
                        msg += ", allowed time delta: [" + (period - tolerance);
                        msg += " , " + (period + tolerance) + "]";
                        logger.warn(msg);
                    }
                } else {
                    // Too short a delta drops the position and keeps lastPosition as the
                    // reference.
                    curPos = null;
                }
            }

            // lastPosition is null only for the first position ever seen, so a dropped position
            // never gets here.
            if (curPos != null || lastPosition == null) {
                filteredList.add(curPos);
                // remember last position that was not filtered out
                lastPosition = curPos;
            }
        }

        // log number of positions that have passed through the filter
        int filteredOutPositions = positions.size() - filteredList.size();
        logger.debug("positions passed-through/filtered-out: " + filteredList.size() + "/" + filteredOutPositions);

        return filteredList;
    }
    

    /**
     * @return <code>true</code> if one of the frequency requirements has been violated without 
     *   being reset by {@link #resetViolation()}
     */
    public boolean wasFrequencyViolated() {
        return this.frequencyViolated;
    }


    /**
     * Reset the flag for the violations of the frequency criterion.
     */
    public void resetViolation() {
        this.frequencyViolated = false;
    }
}
