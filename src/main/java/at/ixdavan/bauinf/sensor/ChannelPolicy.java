/*
 * Readiness and activity check with a reset; NO_OP always reports true.
 */
package at.ixdavan.bauinf.sensor;

public interface ChannelPolicy {
	public final static ChannelPolicy NO_OP = new NoOpChannelPolicy();

	boolean isReady();

	void reset();

	boolean isActive();
}
