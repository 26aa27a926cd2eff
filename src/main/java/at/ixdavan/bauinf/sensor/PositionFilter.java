/*
 * Base for filters that reduce a list of raw positions. validateAlgorithm lets subclasses reject
 * positions whose algorithm ID differs from the first one checked. fromConfig builds a filter from
 * the class name in the General config.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.util.List;

public abstract class PositionFilter {
    public static final String DEFAULT_FILTER_CLASS = "at.ixdavan.bauinf.sensor.PositionByDistanceFilter";
    
    private Integer referenceAlgorithmId = null;
    
    protected boolean checkAlgorithmId(RawPosition pos) {
        if (referenceAlgorithmId == null) {
            // The first position checked sets the reference; nothing here resets it later.
            referenceAlgorithmId = pos.getAlgorithmId();
        }
        return referenceAlgorithmId == pos.getAlgorithmId();
    }
    
    protected void validateAlgorithm(RawPosition pos) {
        if (!checkAlgorithmId(pos)) {
            String msg = "Algorithm ID of position (" + pos.getAlgorithmId();
            msg += ") did not match the reference (" + referenceAlgorithmId + ")";
            throw new IllegalArgumentException(msg);
        }
    }

    public static final PositionFilter fromConfig() {
        String className = ConfigRegistry.getConfig("General").getString("position_filter", DEFAULT_FILTER_CLASS);

        try {
            Class<?> klass = Class.forName(className);
            // newInstance needs a no-argument constructor. Any failure, including a class that is
            // not a PositionFilter, is rethrown as a RuntimeException naming the configured class.
            Object newObj = klass.newInstance();
            return (PositionFilter) newObj;
        } catch (Exception e) {
            String msg = "Could not initiate filter, position_filter = " + className;
            throw new RuntimeException(msg,e);
        }
    }

    
    public abstract List<RawPosition> filter(List<RawPosition> commands);
}
