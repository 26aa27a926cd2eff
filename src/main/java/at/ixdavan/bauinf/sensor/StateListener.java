package at.ixdavan.bauinf.sensor;

/**
 * Called when availability changes.
 */
public interface StateListener {

	void onStateChanged(final boolean available);
}
