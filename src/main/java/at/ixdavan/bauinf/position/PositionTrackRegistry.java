/*
 * Holds all known tracks and tells registered TrackListeners about each one as it is added. Lists
 * are copied under the vector's lock, so callers can iterate without holding it. Lookup by device
 * id returns the first track added for that id.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.ObserverList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PositionTrackRegistry {
private static final Logger LOG = Logger.getLogger(PositionTrackRegistry.class);
	
	private final ObserverList<TrackListener> listeners;
	private final Vector<PositionTrack> tracks;
	
	public PositionTrackRegistry() {
		super();
		
		this.listeners = new ObserverList<TrackListener>(
				new TrackListenerNotifier());
		this.tracks = new Vector<PositionTrack>();
	}
	
	public boolean addListener(TrackListener actionManager) {
		return this.listeners.add(actionManager);
	}
	
	public boolean removeListener(TrackListener actionManager) {
		return this.listeners.remove(actionManager);
	}
	
	public void addTrack(PositionTrack track) {
		// A duplicate device id only logs a warning; the track is still added and announced, and
		// findTrack keeps returning the earlier one.
		if (findTrack(track.getDeviceId()) != null)
			LOG.warn("track with device ID " + track.getDeviceId() + " already added");
			
		this.tracks.add(track);
		// Listeners are told after the track is in the list, so they can already find it.
		this.listeners.dispatch(track);
	}
	
	public List<PositionTrack> getTracks() {
		List<PositionTrack> result;
		
		result = new ArrayList<PositionTrack>(tracks.size());
		
		synchronized(tracks) {
			result.addAll(tracks);
		}

		return result;
	}
	
	public List<PositionTrack> getNonEmptyTracks() {
		List<PositionTrack> result;
		
		result = new ArrayList<PositionTrack>(tracks.size());
		
		synchronized(tracks) {
			// Filters by the position count at the time of the call.
			for (PositionTrack track : tracks)
				if (track.getPositionCount() > 0)
					result.add(track);
		}

		return result;
	}
	
	public PositionTrack findTrack(UUID deviceId) {
		PositionTrack result = null;
		
		synchronized (tracks) {
			Iterator<PositionTrack> t = tracks.iterator();
			while (t.hasNext()) {
				PositionTrack tmp = t.next();
				if (tmp.getDeviceId().equals(deviceId)) {
					result = tmp;
					break;
				}
			}
		}
		
		return result;
	}
}
