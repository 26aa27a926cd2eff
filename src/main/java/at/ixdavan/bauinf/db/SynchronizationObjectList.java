package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * List containing all objects that need to be synchronized. Determines which
 * object has not been loaded yet as well as which object needs to be updated.
 */
public class SynchronizationObjectList implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<PictureInfo> pictures = new ArrayList<PictureInfo>();
	private ArrayList<MapInfo> maps = new ArrayList<MapInfo>();
	private ArrayList<Identity> identities = new ArrayList<Identity>();
	private ArrayList<Location> locations = new ArrayList<Location>();

	private ArrayList<Track> tracks = new ArrayList<Track>();

	/**
	 * Add identity if not contained already.
	 * 
	 * @param identity
	 *            Identity to be put into list
	 */

	protected void addIdentity(Identity identity) {
		if (!this.identities.contains(identity)) {
			this.identities.add(identity);
		}
	}

	/**
	 * Return list of all identities that need to be synchronized.
	 * 
	 * @return
	 */
	protected ArrayList<Identity> getIdentities() {
		return this.identities;
	}

	/**
	 * Add map if not contained already.
	 * 
	 * @param mapInfo
	 *            Map to be put into list
	 */

	protected void addMap(MapInfo mapInfo) {
		if (!this.maps.contains(mapInfo)) {
			this.maps.add(mapInfo);
		}
	}

	/**
	 * Return list of all maps that need to be synchronized.
	 * 
	 * @return
	 */
	protected ArrayList<MapInfo> getMaps() {
		return this.maps;
	}

	/**
	 * Add pictures if not contained already.
	 * 
	 * @param pictureInfo
	 *            PictureInfo to be put into list
	 */
	protected void addPicture(PictureInfo pictureInfo) {
		if (!this.pictures.contains(pictureInfo)) {
			this.pictures.add(pictureInfo);
		}

	}

	/**
	 * Return list of pictures that need to be synchronized.
	 * 
	 * @return
	 */
	protected ArrayList<PictureInfo> getPictures() {
		return this.pictures;
	}

	/**
	 * Add track if not contained already.
	 * 
	 * @param track
	 *            Track to be put into list
	 */

	protected void addTrack(Track track) {
		if (!this.tracks.contains(track)) {
			this.tracks.add(track);
		}
	}

	/**
	 * Return list of all tracks that need to be synchronized.
	 * 
	 * @return
	 */
	protected ArrayList<Track> getTracks() {
		return this.tracks;
	}

	/**
	 * Return number of pictures that need to be synchronized.
	 * 
	 * @return
	 */
	protected Integer getPictureCount() {
		return this.pictures.size();
	}

	/**
	 * Return number of maps that need to be synchronized.
	 * 
	 * @return
	 */
	protected Integer getMapCount() {
		return this.maps.size();
	}
	
	/**
	 * Return number of tracks that need to be synchronized
	 * 
	 * @return
	 */
	protected Integer getTrackCount() {
		return this.tracks.size();
	}

	/**
	 * Return total number of maps and pictures that need to be synchronized.
	 * 
	 * @return
	 */
	protected Integer getTotalCount() {
		// Counts maps and pictures only; identities, tracks and locations are not included.
		return this.maps.size() + this.pictures.size();
	}

	/**
	 * Add location object belonging to map or picture.
	 * 
	 * @param location
	 */
	protected void addLocation(Location location) {
		// Unlike the other add methods, this one does no duplicate check.
		this.locations.add(location);
	}

	/**
	 * Return list of locations.
	 * 
	 * @return
	 */
	protected ArrayList<Location> getLocations() {
		return this.locations;
	}

	// counts the distinct creation dates of pictures, maps, identities and
	// locations
	protected Integer countDistinctItems() {

		ArrayList<Date> allPictureDates = new ArrayList<Date>();
		ArrayList<Date> allMapDates = new ArrayList<Date>();
		ArrayList<Date> allIdentityDates = new ArrayList<Date>();
		ArrayList<Date> allLocationDates = new ArrayList<Date>();

		// pictures
		for (PictureInfo p : this.pictures) {
			if (!allPictureDates.contains(p.getCreated())) {
				allPictureDates.add(p.getCreated());
			}
		}

		// maps
		for (MapInfo m : this.maps) {
			if (!allMapDates.contains(m.getCreated())) {
				allMapDates.add(m.getCreated());
			}
		}

		// identities
		for (Identity i : this.identities) {
			if (!allIdentityDates.contains(i.getCreated())) {
				allIdentityDates.add(i.getCreated());
			}
		}

		// locations
		for (Location l : this.locations) {
			if (!allLocationDates.contains(l.getCreated())) {
				allLocationDates.add(l.getCreated());
			}
		}

		return allPictureDates.size() + allMapDates.size()
				+ allIdentityDates.size() + allLocationDates.size();
	}

}
