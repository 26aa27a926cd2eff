/*
 * Base for position sources that send each published position to registered listeners and keep a
 * PositionTrack of their own, which registers itself as one of those listeners. Subclasses call
 * publish: once a reference transform is set, it fills in the position's global coordinates before
 * listeners are notified. The reference can be set only once, and setting it also converts every
 * position already held in the track.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.sensor.ChannelPolicy;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.util.UUID;

/**
 * abstract implementation of a {@link PositionProviderComponent} for simplifying implementation
 * 
 *
 */
public abstract class AbstractPositionSource implements PositionProviderComponent, PositionProvider {
	
	private final PositionNotifier listeners;
	private CoordinateTransform globalization;
	private final PositionTrack track;
	
	protected AbstractPositionSource(UUID deviceId) {
		this.listeners = new PositionNotifier();
		this.globalization = null;
		// Must follow the notifier's creation: the track's constructor calls setSource on this
		// source, which adds the track to listeners.
		this.track = new PositionTrack(this, deviceId);
	}
	
	protected AbstractPositionSource() {
		// Falls back to the application-wide device id for the track.
		this(ApplicationState.getDeviceId());
	}

	protected void publish(TimestampedPosition position) {
		// Converted before firing, so listeners, the track included, see the global value.
		applyGlobalization(position);
		listeners.firePosition(this, position);
	}
	
	protected PositionNotifier getListeners() {
		return listeners;
	}
	
	@Override
	public void setSource(PositionListener listener) {
		this.listeners.add(listener);
	}
	
	@Override
	public void unregisterTrack(PositionListener listener) {
		this.listeners.remove(listener);
	}
	 
	public int getListenerCount() {
		return listeners.size();
	}
	
	@Override
	public PositionTrack getTrack() {
		return track;
	}

	@Override
	public void setReference(CoordinateTransform reference) {
		assert reference.isReady();
		
		// Only one reference is accepted; a second call throws before any stored position is
		// touched.
		if (this.globalization == null)
			this.globalization = reference;
		else
			throw new IllegalStateException(getId() + " is already globalized");
		
		// Positions published before the reference existed got no global value, so they are
		// converted here.
		for (TimestampedPosition position : track.getPositions())
			applyGlobalization(position);
	}

	@Override
	public boolean isRunning() {
		// Running means a reference is set; until then publish passes positions on unconverted.
		return this.globalization != null;
	}

	@Override
	public CoordinateTransform getReference() {
		return globalization;
	}

	private void applyGlobalization(TimestampedPosition position) {
		if (isRunning())
			position.setGlobal(globalization.transformPoint(position));
	}
	
	@Override
	public ChannelPolicy getSensor() {
		return ChannelPolicy.NO_OP;
	}
}
