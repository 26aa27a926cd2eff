package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Represents the database table pictures which manages pictures and does not
 * interfere with the pictureversions table.
 */
public class PictureInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	// picture info
	private String label = null;
	private String description = null;
	private Date created = null;
	private UUID createdFrom = null;
	private Date modified = null;
	private UUID modifiedFrom = null;
	private Date deleted = null;
	/**
	 * Final, so it stays null for infos built by the public constructors.
	 */
	private final Integer picturesId;
	private HashMap<Integer, Picture> pictureVersion = new HashMap<Integer, Picture>();

	// included for synchronization
	private Integer syncPictureId;
	private ArrayList<Location> locationList = new ArrayList<Location>();

	/**
	 * Constructor for internal use.
	 * 
	 * @param picturesId
	 *            Id
	 * @param label
	 *            Name of pictureInfo
	 * @param description
	 *            Information about pictureInfo
	 */
	protected PictureInfo(Integer picturesId, String label,
			String description, Date created, UUID createdFrom, Date modified,
			UUID modifiedFrom, Date deleted) {

		// statement to satisfy final compiler constraints
		this.picturesId = picturesId;

		this.label = label;
		this.description = description;
		this.created = created;
		this.createdFrom = createdFrom;
		this.modified = modified;
		this.modifiedFrom = modifiedFrom;
		this.deleted = deleted;
	}

	public PictureInfo() {
		// The creation date is set to the epoch rather than null, so date comparisons and the
		// distinct date count see a value.
		this(null, null, null, new Date(0), null, null, null, null);
	}

	/**
	 * Create a new pictureInfo.
	 * 
	 * @param label
	 *            Name of picture info
	 * @param description
	 *            Information about picture info
	 */
	public PictureInfo(String label, String description) {
		this(null, label, description, null, null, null, null, null);
	}

	/**
	 * Set label.
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Set description.
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Return date pictureInfo was created.
	 * 
	 * @return
	 */
	public Date getCreated() {
		return this.created;
	}

	/**
	 * Return id of location from which pictureInfo was created.
	 * 
	 * @return
	 */
	public UUID getCreatedFrom() {
		return this.createdFrom;
	}

	/**
	 * Set date pictureInfo was modified.
	 * 
	 * @param modified
	 */
	protected void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * Return date pictureInfo was last modified.
	 * 
	 * @return
	 */
	public Date getModifiedOrCreated() {
		// Falls back to the creation date; returns null only when both dates are null.
		return this.modified == null ? this.created : this.modified;
	}

	/**
	 * Return id of location from which pictureInfo was modified.
	 * 
	 * @return
	 */
	public UUID getModifiedFrom() {
		return this.modifiedFrom;
	}

	/**
	 * Set date pictureInfo was deleted.
	 * 
	 * @param deleted
	 */
	protected void setDeleted(Date deleted) {
		this.deleted = deleted;
	}

	/**
	 * Check if pictureInfo was deleted.
	 * 
	 * @return
	 */
	public boolean isDeleted() {
		return this.deleted != null;
	}

	/**
	 * Return date pictureInfo was deleted.
	 * 
	 * @return
	 */
	public Date getDeleted() {
		return this.deleted;
	}

	/**
	 * Return label of pictureInfo.
	 * 
	 * @return
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * Return description of pictureInfo.
	 * 
	 * @return
	 */

	public String getDescription() {
		return this.description;
	}

	/**
	 * Return id of pictureInfo.
	 * 
	 * @return
	 */
	public Integer getPicturesId() {
		return this.picturesId;
	}

	/**
	 * Return available picture versions of pictureInfo.
	 * 
	 * @return
	 */
	public Collection<Picture> getPictureVersions() {
		

		return this.pictureVersion.values();
	}

	/**
	 * Return specific picture version.
	 * 
	 * @param pictureVersionId
	 * @return
	 */
	public Picture getPictureVersion(int pictureVersionId) {

		Picture p = null;
		if (!this.pictureVersion.isEmpty()
				&& this.pictureVersion.containsKey(pictureVersionId)) {
			p = this.pictureVersion.get(pictureVersionId);
		}
		return p;
	}

	/**
	 * Return latest version of picture.
	 * 
	 * @return
	 */
	public Picture getLatestPicture() {

		int maxVersion = 0;
		int latestId = 0;
		for (Map.Entry<Integer, Picture> e : this.pictureVersion.entrySet()) {
			int nextVersion = e.getValue().getVersionNumber();
			if (nextVersion > maxVersion) {
				maxVersion = nextVersion;
				latestId = e.getValue().getPictureVersionId();
			}
		}
		Picture p = null;
		if (maxVersion > 0) {
			p = this.getPictureVersion(latestId);
		}
		return p;
	}

	/**
	 * Add an array of pictures to pictureInfo.
	 * 
	 * @param pictures
	 *            Array of picture objects.
	 */
	public void addPictures(Picture[] pictures) {

		// Keyed by pictureVersionId, so versions with the same id replace each other. Several
		// unsaved pictures share the null key and only the last one is kept.
		for (int i = 0; i < pictures.length; i++) {
			this.pictureVersion.put(pictures[i].getPictureVersionId(),
					pictures[i]);
		}
	}

	/**
	 * Add a picture version to pictureInfo.
	 * 
	 * @param picture
	 *            Picture object.
	 */
	public void addPicture(Picture picture) {
		this.pictureVersion.put(picture.getPictureVersionId(), picture);
	}

	/**
	 * Check if pictureInfo has picture versions.
	 * 
	 * @return
	 */
	public boolean hasPictures() {
		return (this.pictureVersion.size() > 0);
	}

	// operations included to handle synchronization functionality
	/**
	 * Set sync_pictures_id.
	 * 
	 * @param syncPictureId
	 */
	protected void setSyncPictureId(Integer syncPictureId) {
		this.syncPictureId = syncPictureId;
	}

	/**
	 * Return sync_pictures_id.
	 * 
	 * @return
	 */
	protected Integer getSyncPictureId() {
		return this.syncPictureId;
	}

	/**
	 * Set list of Location objects that occur in image containing geoinfo.
	 * 
	 * @param list
	 */
	protected void setLocationList(ArrayList<Location> list) {
		this.locationList = list;
	}

	/**
	 * Return list of Locations that occur in image containing geoinformation.
	 * 
	 * @return
	 */
	protected ArrayList<Location> getLocationList() {
		return this.locationList;
	}
}
