/*
 * Holds a growable list of Track objects; addTrack skips null, and getTracks returns the live list
 * rather than a copy.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;

public class TrackStore implements Serializable {
	private static final long serialVersionUID = 1L;
	private ArrayList<Track> tracks;

	protected TrackStore() {
		this.tracks = new ArrayList<Track>();
	}

	public void addTrack(Track track) {
		if (track != null)
			tracks.add(track);
	}

	public ArrayList<Track> getTracks() {
		return tracks;
	}
}
