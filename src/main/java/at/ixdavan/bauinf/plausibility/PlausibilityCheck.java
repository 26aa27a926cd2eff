package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.PositionListener;

/**
 * A plausibility check.
 *
 */
public interface PlausibilityCheck
{
    /** Small tolerance value for positions. */
    final double EPSILON = 0.001;

    /**
     * Resets the check.
     */
    void reset();

    /**
     * Sets the error threshold.
     *
     * @param threshold The threshold.
     */
    void setThreshold(double threshold);

    /**
     * Sets a 2D position.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    void setPosition2D(double x, double y);

    /**
     *
     * Sets a 3D position.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param z Height.
     */
    void setPosition3D(double x, double y, double z);

    /**
     *
     * Sets the source of the position.
     */
    void setSource(PositionListener source);

    /**
     * Checks if the plausibility check is active.
     */
    boolean isActive();
}
