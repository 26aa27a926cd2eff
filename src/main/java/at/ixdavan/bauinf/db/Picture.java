package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.GeoInformation.CoordinateInPixel;
import at.ixdavan.bauinf.db.GeoInformation.PixelInPicture;
import at.ixdavan.bauinf.model.georef.GeoPicture;
import at.ixdavan.bauinf.model.georef.GeoTransform;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Main picture class containing all information.
 */
public class Picture implements GeoPicture, Serializable {

	private static final long serialVersionUID = 1L;

	// picture information
	private String label = null;
	private String description = null;
	private Integer versionNumber = null;
	private Integer pictureFileId = null;
	private String pictureFileMd5Sum = null;
	private Integer picturesId = null;
	private HashMap<Integer, GeoInformation> geoInformation = new HashMap<Integer, GeoInformation>();
	private PictureFile pictureFile = null;
	private Date created = null;
	private UUID createdFrom = null;
	private int imageWidth = -1;
	private int imageHeight = -1;
	private final Integer pictureVersionId;
	private transient GeoTransform geoTransform = null;

	/**
	 * Builds a picture from an image, takes label and size from it and derives the four corner
	 * references from a transform built on that image. The description is taken from the label as
	 * well.
	 */
	public Picture(DbImage picture) {

		this.pictureFile = new PictureFile(picture.getImageFile());
		this.pictureVersionId = null;
		this.label = picture.getLabel();
		this.description = picture.getLabel();
		this.imageWidth = picture.getImageWidth();
		this.imageHeight = picture.getImageHeight();
		GeoTransform transform = new GeoTransform(picture);
		this.geoTransform = transform;

		List<GeoInformation> georeference = new ArrayList<GeoInformation>();
		UtmCoordinate coord;

		// upper left
		coord = transform.toGlobal(new Vector2D(0, 0));
		georeference.add(new GeoInformation(coord, 0, 0, CoordinateInPixel.CENTER,
				PixelInPicture.UPPER_LEFT));

		// upper right
		coord = transform.toGlobal(new Vector2D(this.imageWidth - 1, 0));
		georeference.add(new GeoInformation(coord, this.imageWidth - 1, 0,
				CoordinateInPixel.CENTER, PixelInPicture.UPPER_RIGHT));

		// lower left
		coord = transform.toGlobal(new Vector2D(0, this.imageHeight - 1));
		georeference.add(new GeoInformation(coord, 0, this.imageHeight - 1,
				CoordinateInPixel.CENTER, PixelInPicture.LOWER_LEFT));

		// lower right
		coord = transform.toGlobal(new Vector2D(this.imageWidth - 1,
				this.imageHeight - 1));
		georeference.add(new GeoInformation(coord, this.imageWidth - 1,
				this.imageHeight - 1, CoordinateInPixel.CENTER,
				PixelInPicture.LOWER_RIGHT));

		// Runs after all four corners are in the list, because loadGeoInformation rejects any list
		// that lacks a corner.
		this.loadGeoInformation(georeference);
	}

	/**
	 * Constructor for creating a complete picture.
	 * 
	 * @param pictureFile
	 *            File where image is stored
	 * @param label
	 *            Name of picture
	 * @param description
	 *            Picture description
	 * @param geoInformation
	 *            GeoInformation object for image
	 * @see PictureFile
	 * @see GeoInformation
	 */
	public Picture(PictureFile pictureFile, String label, String description,
			List<GeoInformation> geoInformation) {
		this.pictureFile = pictureFile;
		this.pictureVersionId = null;
		this.label = label;
		this.description = description;
		// A picture made without georeference gets its GeoInformation added later.
		if (geoInformation != null)
			this.loadGeoInformation(geoInformation);
	}

	/**
	 * Constructor used internally.
	 * 
	 * @param pictureFileId
	 *            Id for image as stored in sqlite
	 * @param versionNumber
	 *            Version number for picture
	 * @param pictureVersionId
	 *            Id for specific picture version
	 * @param picturesId
	 *            Id for picture
	 * @param label
	 *            Name of picture
	 * @param description
	 *            Picture description
	 */
	protected Picture(Integer pictureFileId, Integer versionNumber,
			Integer pictureVersionId, Integer picturesId, String label,
			String description, Date created, UUID createdFrom) {
		this.pictureFileId = pictureFileId;
		this.versionNumber = versionNumber;
		this.pictureVersionId = pictureVersionId;
		this.picturesId = picturesId;
		this.label = label;
		this.description = description;
		this.created = created;
		this.createdFrom = createdFrom;
	}

	/**
	 * Constructor used internally. Special case of above constructor with
	 * pictureFileId set to null.
	 * 
	 * @param versionNumber
	 * @param pictureVersionId
	 * @param picturesId
	 * @param label
	 * @param description
	 */
	protected Picture(Integer versionNumber, Integer pictureVersionId,
			Integer picturesId, String label, String description, Date created,
			UUID createdFrom) {
		this(null, versionNumber, pictureVersionId, picturesId, label,
				description, created, createdFrom);
	}

	/**
	 * Constructor used when only two GeoPoints for lower left and upper right
	 * corner are available. Creates a georeferenced picture ("map") which is
	 * oriented parallelly to UTM axes.
	 * 
	 * @param pictureFile
	 *            File where image is stored
	 * @param label
	 *            Name of picture
	 * @param description
	 *            Picture description
	 * @param left
	 *            Lower left GeoPoint of image
	 * @param right
	 *            Upper right GeoPoint of image
	 * @param width
	 *            Width of image in pixels
	 * @param height
	 *            Height of image in pixels
	 */
	public Picture(PictureFile pictureFile, String label, String description,
			UtmCoordinate left, UtmCoordinate right, int width, int height) {
		// createGeoInformation runs before this(...) and yields all four corners, so the corner
		// check in loadGeoInformation passes.
		this(pictureFile, label, description, createGeoInformation(left, right,
				width, height));
	}

	/**
	 * Replaces the existing File Object with a file object consisting of new
	 * data
	 * 
	 * @param pictureFile
	 */
	public void replacePictureFile(PictureFile pictureFile) {
		this.pictureFile = null;
		this.pictureFile = pictureFile;
	}

	/**
	 * Set picture file Id.
	 * 
	 * @param pictureFileId
	 */
	public void setPictureFileId(Integer pictureFileId) {
		this.pictureFileId = pictureFileId;
	}

	/**
	 * Set picture file.
	 * 
	 * @param pictureFile
	 */
	public void setPictureFile(PictureFile pictureFile) {
		this.pictureFile = pictureFile;
	}

	/**
	 * Set Pictures id.
	 * 
	 * @param picturesId
	 */
	public void setPicturesId(Integer picturesId) {
		this.picturesId = picturesId;
	}

	/**
	 * Set label for picture.
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Set description for picture.
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public void setVersionNumber(Integer versionNumber) {
		this.versionNumber = versionNumber;
	}

	public Integer getVersionNumber() {
		return this.versionNumber;
	}

	public Integer getPictureVersionId() {
		return this.pictureVersionId;
	}

	public Integer getPictureFileId() {
		return this.pictureFileId;
	}

	public PictureFile getPictureFile() {
		return this.pictureFile;
	}

	public Integer getPicturesId() {
		return this.picturesId;
	}

	public String getLabel() {
		return this.label;
	}

	public String getDescription() {
		return this.description;
	}

	public Date getCreated() {
		return this.created;
	}

	public UUID getCreatedFrom() {
		return this.createdFrom;
	}

	/**
	 * Returns a key below every key in use and below zero, so new entries never collide with
	 * stored ids. Example: keys {5, -3} give -4; an empty map gives -1.
	 */
	private Integer nextGeoKey() {
		Integer nextKey = -1;
		if (geoInformation.size() > 0) {
			nextKey = Math
					.min(0, Collections.min(geoInformation.keySet())) - 1;
		}
		return nextKey;
	}

	/**
	 * Set GeoInformation for image.
	 * 
	 * @param geoInformation
	 *            Array of GeoInformation objects
	 */
	public void setGeoInformation(GeoInformation[] geoInformation) {
		// Stored GeoInformation is taken as it was saved, with or without all four corners.
		for (GeoInformation gi : geoInformation)
			addGeoInformation(gi);
	}

	/**
	 * Throws IllegalArgumentException unless every corner appears at least once. Entries are
	 * merged into the map without clearing it first.
	 */
	private void loadGeoInformation(Collection<GeoInformation> coll) {

		// all four corners of a picture must be georeferenced
		EnumSet<PixelInPicture> fourCorners = getAllCorners();
		for (GeoInformation gi : coll) {
			fourCorners.remove(gi.getPixelPositionInPicture());
		}
		if (!fourCorners.isEmpty()) {
			throw new IllegalArgumentException(
					"all four corners of an image must be georeferenced");
		}

		// Entries without an id count down from the last id seen. Example: ids 7, null, null give
		// keys 7, 6, 5, which can collide with a stored id and overwrite that entry.
		int nextId = 0;
		for (GeoInformation gi : coll) {
			Integer id = gi.getGeoInfoId();
			if (id != null) {
				nextId = id;
			} else {
				nextId--;
			}
			geoInformation.put(nextId, gi);
		}
	}

	/**
	 * Add GeoInformation for image.
	 * 
	 * @param geoInformation
	 *            GeoInformationobject
	 */
	public void addGeoInformation(GeoInformation geoInformation) {
		Integer id = geoInformation.getGeoInfoId();
		this.geoInformation.put(id != null ? id : this.nextGeoKey(),
				geoInformation);
	}

	/**
	 * Check if picture has GeoInformation.
	 * 
	 * @return
	 */
	public boolean hasGeoInformation() {
		return (this.geoInformation.size() > 0);
	}

	/**
	 * Return number of GeoInformation objects.
	 * 
	 * @return
	 */
	public Integer getGeoInformationCount() {
		return this.geoInformation.size();
	}

	/**
	 * Return a collection containing all GeoInformation objects.
	 * 
	 * @return
	 */
	public Collection<GeoInformation> getAllGeoInformation() {
		return this.geoInformation.values();
	}

	/**
	 * Return GeoInformation with certain id.
	 * 
	 * @param geoInfoId
	 *            Id of GeoInformation
	 * @return
	 */
	public GeoInformation getGeoInformation(Integer geoInfoId) {

		GeoInformation p = null;
		if (!this.geoInformation.isEmpty()
				&& this.geoInformation.containsKey(geoInfoId)) {
			p = this.geoInformation.get(geoInfoId);
		}
		return p;
	}

	protected void setPictureFileMd5Sum(String pictureFileMd5Sum) {
		this.pictureFileMd5Sum = pictureFileMd5Sum;
	}

	protected String getPictureFileMd5Sum() {
		return this.pictureFileMd5Sum;
	}

	/**
	 * Until a width is set it is read lazily from the lower right corner's pixel X plus one. It
	 * stays -1 if that corner is missing.
	 */
	@Override
	public int getWidth() {
		if (imageWidth < 0) {
			GeoInformation gi = findGeoInformation(PixelInPicture.LOWER_RIGHT);
			if (gi != null) {
				// FIXME: what if the pixelCoordinateX is 0? any solution?
				imageWidth = gi.getPixelCoordinateX() + 1;
			}
		}
		return this.imageWidth;
	}

	/**
	 * Height is derived the same way, from the lower right corner's pixel Y plus one.
	 */
	@Override
	public int getHeight() {
		if (imageHeight < 0) {
			GeoInformation gi = findGeoInformation(PixelInPicture.LOWER_RIGHT);
			if (gi != null) {
				// FIXME: what if the pixelCoordinateY is 0? any solution?
				imageHeight = gi.getPixelCoordinateY() + 1;
			}
		}
		return this.imageHeight;
	}

	@Override
	public UtmCoordinate getUpperLeft() {
		return getCoordinate(PixelInPicture.UPPER_LEFT);
	}

	@Override
	public UtmCoordinate getLowerRight() {
		return getCoordinate(PixelInPicture.LOWER_RIGHT);
	}

	/**
	 * Return center point of picture.
	 * 
	 * @return
	 */
	public UtmCoordinate getCenter() {
		UtmCoordinate upperLeft = this.getUpperLeft();
		UtmCoordinate lowerRight = this.getLowerRight();

		double lat = (upperLeft.getLatitude() + lowerRight.getLatitude()) / 2;
		double lon = (upperLeft.getLongitude() + lowerRight.getLongitude()) / 2;

		UtmCoordinate center = new UtmCoordinate(lat, lon);
		if (upperLeft.hasAltitude() && lowerRight.hasAltitude()) {
			double ulAlt = upperLeft.getAltitude();
			center.setAltitude((lowerRight.getAltitude() + ulAlt) / 2);
		}
		return center;
	}

	/**
	 * Returns null when no entry has that position.
	 */
	public UtmCoordinate getCoordinate(PixelInPicture position) {
		GeoInformation gi = findGeoInformation(position);
		return gi != null ? gi.toGeoPoint() : null;
	}

	/**
	 * Calculates the center of the geo information's bounds.
	 * 
	 * @return
	 */
	private UtmCoordinate getBoundsCenter() {
		double minLat = Double.MAX_VALUE;
		double maxLat = -Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;

		for (UtmCoordinate corner : this.getCornerCoordinates()) {
			minLat = Math.min(minLat, corner.getLatitude());
			maxLat = Math.max(maxLat, corner.getLatitude());

			minLon = Math.min(minLon, corner.getLongitude());
			maxLon = Math.max(maxLon, corner.getLongitude());
		}

		double lat = minLat + (maxLat - minLat) / 2;
		double lon = minLon + (maxLon - minLon) / 2;

		return new UtmCoordinate(lat, lon);
	}

	private List<UtmCoordinate> getCornerCoordinates() {
		List<UtmCoordinate> corners = new ArrayList<UtmCoordinate>();
		corners.add(getCoordinate(PixelInPicture.UPPER_LEFT));
		corners.add(getCoordinate(PixelInPicture.UPPER_RIGHT));
		corners.add(getCoordinate(PixelInPicture.LOWER_LEFT));
		corners.add(getCoordinate(PixelInPicture.LOWER_RIGHT));
		return corners;
	}

	private GeoInformation findGeoInformation(PixelInPicture pixelInPicture) {
		for (GeoInformation gi : this.geoInformation.values()) {
			if (pixelInPicture.equals(gi.getPixelPositionInPicture())) {
				return gi;
			}
		}
		return null;
	}

	/**
	 * Altitude is forced to 0 before the zone lookup, so that lookup uses only the horizontal
	 * centre of the bounds.
	 */
	public static CoordinateTransform toIpsPoint(Picture image) {
		UtmCoordinate bounds = image.getBoundsCenter();
		bounds.setAltitude(0);
		return CoordinateTransform.fromZone(bounds);
	}

	public static EnumSet<PixelInPicture> getAllCorners() {
		return EnumSet.of(PixelInPicture.UPPER_LEFT,
				PixelInPicture.UPPER_RIGHT, PixelInPicture.LOWER_LEFT,
				PixelInPicture.LOWER_RIGHT);
	}

	@Override
	public GeoTransform getGeoTransform() {

		// Built lazily and marked transient, so after deserialization it is rebuilt from the
		// stored corners.
		if (geoTransform == null) {
			geoTransform = new GeoTransform(this);
		}
		return geoTransform;
	}

	/**
	 * True only if all four corners exist and form an axis-parallel box: the left corners share a
	 * longitude, the right corners share one, and each row shares a latitude.
	 */
	@Override
	public boolean hasGeoReference() {

		GeoInformation ul = findGeoInformation(PixelInPicture.UPPER_LEFT);
		GeoInformation ur = findGeoInformation(PixelInPicture.UPPER_RIGHT);
		GeoInformation ll = findGeoInformation(PixelInPicture.LOWER_LEFT);
		GeoInformation lr = findGeoInformation(PixelInPicture.LOWER_RIGHT);

		return ul != null && ur != null && ll != null && lr != null
				&& ul.getLongitude().equals(ll.getLongitude())
				&& ur.getLongitude().equals(lr.getLongitude())
				&& ul.getLatitude().equals(ur.getLatitude())
				&& ll.getLatitude().equals(lr.getLatitude());
	}

	@Override
	public byte[] getImageBytes() {
		return pictureFile.getImage();
	}

	private static ArrayList<GeoInformation> createGeoInformation(
			UtmCoordinate left, UtmCoordinate right, int width, int height) {

		ArrayList<GeoInformation> geoInformation = new ArrayList<GeoInformation>();

		// create bounds
		Double east = right.getLongitude();
		Double north = right.getLatitude();
		Double west = left.getLongitude();
		Double south = left.getLatitude();

		// calculate pixel to meter resolution
		Double resolutionW = (east - west) / width;
		Double resolutionH = (north - south) / height;

		UtmCoordinate nw = new UtmCoordinate(north, west);
		UtmCoordinate se = new UtmCoordinate(south, east);

		GeoInformation gi1 = new GeoInformation();
		gi1.setPixelPositionInPicture(PixelInPicture.UPPER_LEFT);
		gi1.setPixelCoordinateX(0);
		gi1.setPixelCoordinateY(0);
		gi1.setPixelSizeX(resolutionW);
		gi1.setPixelSizeY(resolutionH);
		gi1.setGeoCoordinate(nw);

		GeoInformation gi2 = new GeoInformation();
		gi2.setPixelPositionInPicture(PixelInPicture.LOWER_RIGHT);
		// Here X is set from height - 1 and Y from width - 1, unlike the constructor built from a
		// DbImage.
		gi2.setPixelCoordinateX(height - 1);
		gi2.setPixelCoordinateY(width - 1);
		gi2.setPixelSizeX(resolutionW);
		gi2.setPixelSizeY(resolutionH);
		gi2.setGeoCoordinate(se);

		GeoInformation gi3 = new GeoInformation();
		gi3.setPixelPositionInPicture(PixelInPicture.UPPER_RIGHT);
		gi3.setPixelCoordinateX(height - 1);
		gi3.setPixelCoordinateY(0);
		gi3.setPixelSizeX(resolutionW);
		gi3.setPixelSizeY(resolutionH);
		gi3.setGeoCoordinate(right);

		GeoInformation gi4 = new GeoInformation();
		gi4.setPixelPositionInPicture(PixelInPicture.LOWER_LEFT);
		gi4.setPixelCoordinateX(0);
		gi4.setPixelCoordinateY(width - 1);
		gi4.setPixelSizeX(resolutionW);
		gi4.setPixelSizeY(resolutionH);
		gi4.setGeoCoordinate(left);

		// Order is upper left, upper right, lower left, lower right. No ids are set, so
		// loadGeoInformation assigns keys -1 to -4 in this order.
		geoInformation.add(gi1);
		geoInformation.add(gi3);
		geoInformation.add(gi4);
		geoInformation.add(gi2);

		return geoInformation;
	}
}
