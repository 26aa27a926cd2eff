package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * List containing paths of all maps and pictures that need to be synchronized.
 * Examines which map or picture file has not been loaded yet.
 */
public class SynchronizationFileList implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<String> pictures = new ArrayList<String>();
	private ArrayList<String> maps = new ArrayList<String>();

	/**
	 * Add map if not contained already
	 * 
	 * @param filename
	 *            name of file
	 */

	protected void addMap(String filename) {
		// The contains check is a linear scan, so adding n names costs O(n²). Insertion order is
		// kept.
		if (!this.maps.contains(filename)) {
			this.maps.add(filename);
		}
	}

	/**
	 * Return list of all maps to sync
	 * 
	 * @return
	 */
	protected ArrayList<String> getMaps() {
		return this.maps;
	}

	/**
	 * Add picture file if not contained already
	 * 
	 * @param filename
	 *            name of picture which is handled (could be real file name or
	 *            primary key of file)
	 */
	protected void addPicture(String filename) {
		if (!this.pictures.contains(filename)) {
			this.pictures.add(filename);
		}

	}

	/**
	 * Return picture files that need to be synchronized.
	 * 
	 * @return
	 */
	protected ArrayList<String> getPictures() {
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
	 * Return total number of maps and pictures that need to be synchronized
	 * 
	 * @return
	 */
	protected Integer getTotalCount() {
		return this.maps.size() + this.pictures.size();
	}

}
