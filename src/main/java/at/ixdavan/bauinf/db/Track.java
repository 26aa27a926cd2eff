package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Collection of positions.
 */
public class Track implements Serializable {
	private static final long serialVersionUID = 1L;
	final static Logger LOG = Logger.getLogger(Track.class);

	private ArrayList<Position> positions;

	private Location location;

	// whether positions are saved to the database
	private boolean enabledDb;

	private CadmsDB db = null;

	private Date pictureVersionCreated;
	private UUID pictureVersionCreatedFrom;

	private Date mapVersionCreated;
	private UUID mapVersionCreatedFrom;

	private UUID createdFrom;
	private Date trackTimestamp;

	/**
	 * Used when a new Track is created for recording. It sets pictureVersion
	 * and mapVersion if given.
	 */
	public Track(CadmsDB db, Picture pic, DbMap map, UUID identity) {
		this.positions = new ArrayList<Position>();
		this.location = null;
		this.enabledDb = false;
		this.db = db;
		trackTimestamp = null;
		createdFrom = null;

		pictureVersionCreated = null;
		pictureVersionCreatedFrom = null;

		mapVersionCreated = null;
		mapVersionCreatedFrom = null;

		if (this.db != null) {
			if (identity == null) {
				createdFrom = this.db.loadCurrentIdentity().getIdentityId();
			} else {
				createdFrom = identity;
			}
			if (pic != null) {
				pictureVersionCreated = pic.getCreated();
				pictureVersionCreatedFrom = pic.getCreatedFrom();
			}
			if (map != null) {
				mapVersionCreated = map.getCreated();
				mapVersionCreatedFrom = map.getCreatedFrom();
			}
		}
	}

	/**
	 * Used when a Track is created for transferring data
	 * 
	 * @param startPoint
	 * @param trackTimestamp
	 * @param createdFrom
	 * @param pictureVersionCreated
	 * @param pictureVersionCreatedFrom
	 * @param mapVersionCreated
	 * @param mapVersionCreatedFrom
	 */
	protected Track(Position startPoint, Date trackTimestamp,
			UUID createdFrom, Date pictureVersionCreated,
			UUID pictureVersionCreatedFrom, Date mapVersionCreated,
			UUID mapVersionCreatedFrom) {
		this.positions = new ArrayList<Position>();
		this.location = null;
		this.enabledDb = false;
		this.db = null;

		addPosition(startPoint);

		this.trackTimestamp = trackTimestamp;
		this.createdFrom = createdFrom;
		setPictureVersion(pictureVersionCreated, pictureVersionCreatedFrom);
		setMapVersion(mapVersionCreated, mapVersionCreatedFrom);
	}

	/**
	 * Only the trackTimestamp and createdFrom fields are set.
	 */
	protected Track(Date trackTimestamp, UUID createdFrom) {
		this.positions = new ArrayList<Position>();
		this.location = null;
		this.enabledDb = false;
		this.db = null;

		this.trackTimestamp = trackTimestamp;
		this.createdFrom = createdFrom;
		this.pictureVersionCreated = null;
		this.pictureVersionCreatedFrom = null;
		this.mapVersionCreated = null;
		this.mapVersionCreatedFrom = null;
	}

	/**
	 * Constructor takes optional Database Connection as parameter.
	 * 
	 * @param db
	 *            Database Connection
	 * @param pictureVersion
	 *            version of Picture to be associated with this Track
	 * @param mapVersion
	 *            version of Map to be associated with this Track
	 */
	public Track(CadmsDB db, Picture pictureVersion, DbMap mapVersion) {
		this(db, pictureVersion, mapVersion, null);
	}

	protected void setPictureVersion(Date pictureVersion, UUID createdFrom) {
		this.pictureVersionCreated = pictureVersion;
		this.pictureVersionCreatedFrom = createdFrom;
	}

	protected void setMapVersion(Date mapVersion, UUID createdFrom) {
		this.mapVersionCreated = mapVersion;
		this.mapVersionCreatedFrom = createdFrom;
	}

	/**
	 * Adds a Position if it is not null.
	 * 
	 * @param position
	 */
	protected void addPosition(Position position) {
		if (position != null)
			positions.add(position);
	}

	/**
	 * Saves a TimestampedPosition on the Database.
	 * 
	 * @param position
	 * @return status of the save
	 */
	private synchronized CadmsDB.PositionStatus saveTimestampedPosition(
			TimestampedPosition position) {
		Position saveditem = null;
		CadmsDB.PositionStatus status = CadmsDB.PositionStatus.FAILED;
		// The timestamp is in seconds with a fraction, so it is scaled to milliseconds for Date;
		// 12.345 s becomes 12345 ms.
		Date timestamp = new Date((long) (position.timestamp * 1000d));
		UtmCoordinate coord = position.getGlobal();
		// The local z value is only a fallback, used when the global coordinate carries no valid
		// altitude.
		double alt = position.z;
		// Without a global coordinate nothing is saved and the status stays FAILED.
		if (coord != null) {
			if (coord.hasAltitude()) {
				alt = coord.getAltitude();
			} else {
				LOG.error("Track: TimestampedPosition invalid altitude");
			}
			// The stored position always uses the UTM easting and northing, never the local x and
			// y.
			saveditem = new Position(timestamp, null, createdFrom,
					coord.getEasting(), coord.getNorthing(), alt);
			status = savePosition(saveditem);
		} else {
			LOG.error("Track: global element of TimestampePosition is null");
		}
		return status;
	}

	/**
	 * Saves everything contained in a given PositionTrack object.
	 * 
	 * @param rawTrack
	 * @param snapshot
	 *            only save the positions known now when set to true,
	 *            otherwise also register a listener that saves positions
	 * @return true if all positions were saved
	 */
	protected synchronized boolean saveAll(PositionTrack rawTrack,
			boolean snapshot) {
		int saveCount = 0;

		List<TimestampedPosition> snapshotPos = null;

		// In snapshot mode only the positions known now are saved; otherwise the listener keeps
		// saving each later position as it arrives.
		if (snapshot) {
			snapshotPos = rawTrack.getPositions();
		} else {
			snapshotPos = rawTrack.takeSnapshot(
					new PositionListener() {
						@Override
						public void onPosition(TrackOwner owner,
								TimestampedPosition position) {
							if (saveTimestampedPosition(position) != CadmsDB.PositionStatus.SAVED) {
								LOG.error("could not save position to database: "
										+ position);
							}
						}
					},
					true);
		}

		// Only the positions returned here count toward the result; positions saved later by the
		// listener do not.
		for (TimestampedPosition position : snapshotPos) {
			if (saveTimestampedPosition(position) == CadmsDB.PositionStatus.SAVED)
				saveCount++;
		}

		// An empty track gives 0 == 0, so it reports true.
		if (saveCount == snapshotPos.size()) {
			return true;
		} else {
			return false;
		}
	}

	public CadmsDB.PositionStatus savePosition(final Position p) {
		CadmsDB.PositionStatus status = CadmsDB.PositionStatus.FAILED;

		// Nothing is saved and FAILED is returned unless a database is set and saving has been
		// enabled with enableDb().
		if ((p != null) && (db != null) && (enabledDb)) {
			boolean saved = false;

			// The flag is true when positions are already in memory, so the track row only needs
			// creating for the first saved position.
			boolean empty = !positions.isEmpty();

			// creates new entry in track table and associates positions with it
			if (!empty) {
				// If the track row cannot be created, the position is neither kept in memory nor
				// saved, and FAILED is returned.
				if (createFirstEntry(p)) {
					empty = true;
				}
			}

			if (empty) {
				// Every position is tied to the track row through the timestamp of the first
				// position.
				p.setTrackTime(trackTimestamp);
				// The position is kept in memory before the database save, so it stays in memory
				// even if that save or the commit fails.
				positions.add(p);

				status = db.savePosition(p);
				saved = (status == CadmsDB.PositionStatus.SAVED);
				if (saved) {
					// A SAVED status from the database is turned back into FAILED when the commit
					// does not succeed.
					if (!db.commit()) {
						saved = false;
						status = CadmsDB.PositionStatus.FAILED;
					}
				}
			}
		}

		return status;
	}

	/**
	 * Creates first entry in track table.
	 * 
	 * @param position
	 */
	private boolean createFirstEntry(Position position) {
		boolean success = false;

		// The track is keyed by the first position's timestamp, and it stays set even if the
		// insert fails.
		this.trackTimestamp = position.getTimestamp();

		try {
			db.insertTrackInfo(this.trackTimestamp,
					this.getCreatedFrom(), getLocation());

			success = db.commit();
		} catch (Exception e) {
			LOG.error("could not create first track entry", e);
		}

		return success;
	}

	/**
	 * Clears all Positions from this Track.
	 */
	public void clearPositions() {
		// A track without a database keeps its positions; clearing only happens when a database is
		// set.
		if (db != null) {
			positions.clear();
			trackTimestamp = null;
		}
	}

	/**
	 * Enables Database entries for Positions
	 */
	public void enableDb() {
		this.enabledDb = true;
	}

	/**
	 * Disables Database entries for Positions. Also clears all previous
	 * Positions
	 */
	public void disableDb() {
		this.enabledDb = false;
		clearPositions();
	}

	/**
	 * 
	 * @return all Positions from memory for this Track
	 * */
	public ArrayList<Position> getPositions() {
		// The live list is returned, so callers' changes affect this track.
		return this.positions;
	}

	public UUID getCreatedFrom() {
		return createdFrom;
	}

	protected UUID getPictureVersionCreatedFrom() {
		return pictureVersionCreatedFrom;
	}

	protected UUID getMapVersionCreatedFrom() {
		return mapVersionCreatedFrom;
	}

	public Date getTrackTimestamp() {
		return trackTimestamp;
	}

	protected Date getPictureVersionCreated() {
		return pictureVersionCreated;
	}

	protected Date getMapVersionCreated() {
		return mapVersionCreated;
	}

	/**
	 * 
	 * @param location
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * 
	 * @return this Track's Location
	 */
	public Location getLocation() {
		return this.location;
	}

	/**
	 * 
	 * @return latest timestamp of the Positions in memory
	 */
	public Date getLatestTimestamp() {
		Date d = null;
		for (Position position : positions) {
			Date pd = position.getTimestamp();
			// keep the latest timestamp
			if (d == null || pd.after(d))
				d = pd;
		}
		return d;
	}

	/**
	 * 
	 * @return earliest timestamp of the Positions in memory
	 */
	public Date getEarliestTimestamp() {
		Date d = null;
		for (Position position : positions) {
			Date pd = position.getTimestamp();
			// keep the earliest timestamp
			if (d == null || pd.before(d))
				d = pd;
		}
		return d;
	}

	/**
	 * Transforms all Positions from memory associated with this Track into
	 * TimestampedPositions.
	 */
	public ArrayList<TimestampedPosition> toTimestampedPositions(
			CoordinateTransform transform) {
		ArrayList<TimestampedPosition> result = new ArrayList<TimestampedPosition>();
		for (Position position : this.getPositions()) {
			UtmCoordinate utm = position.toCoordinate();
			// Each UTM coordinate is mapped into local coordinates by the given transform, and the
			// UTM value is still attached as the global position.
			Vector3D cords = transform.inverseTransform(utm);
			// Milliseconds are turned back into seconds, the reverse of saveTimestampedPosition.
			double time = position.getTimestamp().getTime() / 1000d;

			TimestampedPosition tmp = new TimestampedPosition(time, cords);
			tmp.setGlobal(utm);
			result.add(tmp);
		}

		return result;
	}
}
