package at.ixdavan.bauinf.sensor;

/**
 * A policy that is always ready and active.
 */
final class NoOpChannelPolicy implements ChannelPolicy {

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void reset() {
		// this method doesn't need an implementation
	}

	@Override
	public boolean isActive() {
		return true;
	}

}
