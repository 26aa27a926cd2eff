/*
 * Records one device's positions in a list that grows as its provider delivers them, and passes
 * each accepted position on to its own listeners. Tracks can chain: a track built from another
 * registers as that track's listener and keeps only what its filter lets through. Adding and
 * notifying happen under the list's lock, which takeSnapshot and the copying constructor also
 * take, so a listener registered together with a history copy sees each position exactly once.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PositionTrack implements TrackOwner, PositionListener {
	private static final Logger LOG = Logger.getLogger(PositionTrack.class);
	
	private boolean active = true;
	
	private String nameOverride = null;
	
	private final UUID deviceId;

	private final Vector<TimestampedPosition> positions;
	private final PositionFilter filter;
	private final PositionNotifier listeners;

	private TrackOwner provider;

	/**
	 * deferRegistration skips provider.setSource(this), so a caller can register later under a
	 * lock, or not at all.
	 */
	private PositionTrack(TrackOwner provider, UUID deviceId, PositionFilter filter, boolean deferRegistration) {
		super();

		this.deviceId = deviceId;
		this.positions = new Vector<TimestampedPosition>();
		// A null filter means PASS_THROUGH, which hasCorrection treats as no correction.
		this.filter = filter == null ? PositionFilter.PASS_THROUGH : filter;
		this.listeners = new PositionNotifier();
		this.provider = provider;

		if (!deferRegistration)
			provider.setSource(this);
	}
	
	/**
	 * this constructor creates a new track with data filtered from the other
	 * track.
	 */
	public PositionTrack(PositionTrack origin, PositionFilter filter, boolean copyHistory) {
		// Registration is deferred only when history is copied; without history, the private
		// constructor registers at once and earlier positions are left out.
		this(origin, origin.deviceId, filter, copyHistory);
		
		if (copyHistory) {
			synchronized (origin.positions) {
				// The origin adds and fires under this same lock, so no position can fall between
				// the copy and the registration or arrive twice.
				this.positions.addAll(this.filter.filterList(origin.positions));
				// registration while synchronized
				origin.setSource(this);
			}
		}
	}

	/**
	 * this constructor creates a track from the given positions with a named
	 * placeholder source
	 */
	public PositionTrack(List<TimestampedPosition> positions, UUID deviceId, String sourceName) {
		// The placeholder source is never registered with; positions come only from this list and
		// later addPosition calls.
		this(new NamedPositionSource(sourceName), deviceId, null, true);
		this.positions.addAll(positions);
	}

	/**
	 * this default constructor attaches the track to the given source and
	 * registers itself for receiving position updates.
	 */
	public PositionTrack(TrackOwner provider, UUID deviceId) {
		this(provider, deviceId, null, false);
	}

	/**
	 * simply updates the source of this track
	 */
	public void changeProvider(TrackOwner provider, UUID deviceId) {
		// A different device id throws before the old provider is touched.
		if (!deviceId.equals(this.deviceId))
			throw new IllegalArgumentException(this.deviceId + " not equal to " + deviceId);

		if (this.provider != null)
			this.provider.unregisterTrack(this);

		this.provider = provider;
		this.provider.setSource(this);
		LOG.warn("changing position provider is a dangerous thing");
	}

	@Override
	public void onPosition(TrackOwner provider, TimestampedPosition position) {
		// Positions are expected only from the current provider.
		assert provider == this.provider;
		addPosition(position);
	}

	public void addPosition(TimestampedPosition position) {
		if (!filter.isFiltered(position)) {
			// Adding and firing under one lock lets takeSnapshot copy and register atomically.
			synchronized (positions) {
				positions.add(position);
				listeners.firePosition(this, position);
			}
		}
	}

	@Override
	public void setSource(PositionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void unregisterTrack(PositionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String getName() {
		return provider.getName();
	}

	@Override
	public String getId() {
		return nameOverride != null ? nameOverride : provider.getId();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		
		if (obj != this) {
			if (obj instanceof PositionTrack) {
				PositionTrack other = (PositionTrack)obj;
				
				// Equal when device, provider object and filter match and both hold the same
				// number of positions with each of this track's positions contained in the other.
				result = other.deviceId.equals(this.deviceId) && other.provider == this.provider;
				result = result && other.filter.equals(this.filter);
				result &= other.positions.size() == this.positions.size();
				if (result)
					result = other.positions.containsAll(positions);
			}
			else
				result = false;
		}
		else
			result = true;
		
		return result;
	}
	
	@Override
	public int hashCode() {
		// Uses only the provider, which equal tracks share by identity, so equal tracks hash
		// alike.
		return provider.hashCode();
	}
	
	@Override
	public String toString() {
		return getId();
	}

	/**
	 * overrides the name returned by {@link #getId()}
	 */
	public void setNameOverride(String nameOverride) {
		this.nameOverride = nameOverride;
	}

	/**
	 * registers the given listener with this track and optionally returns a
	 * snapshot of all positions already received.
	 */
	public List<TimestampedPosition> takeSnapshot(PositionListener listener, boolean fetchPositions) {
		// Returns null when fetchPositions is false; the listener is registered either way.
		List<TimestampedPosition> result = null;

		if (fetchPositions) {
			synchronized (positions) {
				result = getPositions();
				setSource(listener);
			}
		}
		else
			setSource(listener);

		return result;
	}

	public List<TimestampedPosition> getPositions() {
		// The size read outside the lock only presizes the list.
		ArrayList<TimestampedPosition> result = new ArrayList<>(positions.size());

		synchronized (positions) {
			result.addAll(positions);
		}

		return result;
	}

	public int getPositionCount() {
		return positions.size();
	}

	public TimestampedPosition getLastPosition() {
		TimestampedPosition result = null;

		synchronized (positions) {
			if (positions.size() > 0)
				result = positions.lastElement();
		}

		return result;
	}

	public TrackOwner getRootProvider() {
		// Walks a chain of tracks back to the first owner that is not a track.
		return provider instanceof PositionTrack ? ((PositionTrack) provider).getRootProvider() : provider;
	}

	public UUID getDeviceId() {
		return deviceId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void dispose() {
		// Detaches from the provider and drops every listener of this track.
		provider.unregisterTrack(this);
		listeners.clear();
	}

	/**
	 * returns <code>true</code> if this track has a filter other than
	 * PASS_THROUGH or, recursively, if its provider is a "PositionTrack"
	 * with such a filter
	 */
	public boolean hasCorrection() {
		boolean result = this.filter != PositionFilter.PASS_THROUGH;

		if (!result && provider instanceof PositionTrack)
			result = ((PositionTrack)provider).hasCorrection();

		return result;
	}
}
