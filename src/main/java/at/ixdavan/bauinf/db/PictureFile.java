package at.ixdavan.bauinf.db;

import java.io.Serializable;

/**
 * Stores image data that should be saved in SQLite. Is also used for
 * synchronization.
 */
public class PictureFile implements Serializable{

	private static final long serialVersionUID = 1L;
	private byte[] image = null;
	private final Integer pictureFileId;
	private final Integer pictureVersionNr;

	/**
	 * Store an image.
	 * 
	 * @param pictureFileId
	 *            picture_files_id from SQLite
	 * @param image
	 *            image data
	 */
	protected PictureFile(Integer pictureFileId, Integer pictureVersionNr,
			byte[] image) {
		this.image = image;
		this.pictureFileId = pictureFileId;
		this.pictureVersionNr = pictureVersionNr;
	}

	/**
	 * Constructor for case we have an image but no picture_file_id yet.
	 * 
	 * @param image
	 */
	public PictureFile(byte[] image) {
		this(null, null, image);
	}

	/**
	 * Returns the stored array itself, so callers share it with this object.
	 */
	public synchronized byte[] getImage() {
		return this.image;
	}

	public synchronized Integer getPictureFileId() {
		return this.pictureFileId;
	}

	public synchronized Integer getPictureVersionNr() {
		return this.pictureVersionNr;
	}
}
