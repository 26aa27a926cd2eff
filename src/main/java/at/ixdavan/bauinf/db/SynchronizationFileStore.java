package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Collects all picture and map image files that need to be synchronized.
 * Prepares for import on other device.
 */
public class SynchronizationFileStore implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<PictureFile> pictures = new ArrayList<PictureFile>();
	private ArrayList<MapFile> maps = new ArrayList<MapFile>();

	/**
	 * Add map if not contained already.
	 * 
	 * @param map
	 *            MapFile to be added to list
	 */

	protected void addMap(MapFile map) {
		// Duplicates are judged by equals. Without an override that is identity, so two equal
		// files can both be added.
		if (!this.maps.contains(map)) {
			this.maps.add(map);
		}
	}

	/**
	 * Return list of all maps that need to be synchronized.
	 * 
	 * @return
	 */
	protected ArrayList<MapFile> getMaps() {
		return this.maps;
	}

	/**
	 * Add picture file if not contained already.
	 * 
	 * @param picture
	 *            PictureFile to be added to list
	 */
	protected void addPicture(PictureFile picture) {
		if (!this.pictures.contains(picture)) {
			this.pictures.add(picture);
		}
	}

	/**
	 * Return list of pictures that need to be synchronized.
	 * 
	 * @return
	 */
	protected ArrayList<PictureFile> getPictures() {
		return this.pictures;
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
	 * Return total number of maps and pictures that need to be synchronized.
	 * 
	 * @return
	 */
	protected Integer getTotalCount() {
		return this.maps.size() + this.pictures.size();
	}

}
