package at.ixdavan.bauinf.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A UTM coordinate.
 */
public class UtmCoordinate {

	/** Pattern for UTM coordinate in the following format: ##? ... m E ... m N */
	public static final String UTM_PATTERN_TEXT = "(\\d+)([A-HJ-NP-Z]) +(\\d+(?:\\.\\d+)?)m E +(\\d+(?:\\.\\d+)?)m N";

	/**
	 * Added to a southern-hemisphere northing so it stays positive; utmFromRadians and
	 * utmToRadians use the same 1e7 value as a literal.
	 */
	private static final int SOUTHERN_FALSE_NORTHING = 10000000;
	private static final Logger LOG = Logger.getLogger(UtmCoordinate.class);
	/**
	 * Two decimals in every string from toString, e.g. easting 251000 becomes "251000.00". A
	 * DecimalFormat is not thread-safe, and this one is shared by all instances.
	 */
	private static final DecimalFormat COORDINATE_FORMAT = new DecimalFormat("###0.00");

	public static final Pattern UTM_PATTERN = java.util.regex.Pattern.compile(UTM_PATTERN_TEXT);
	// ############## Coordinate values ##############
	private double latitude, longitude, // LatLon coordinates
			altitude, // Altitude of the coordinate
			northing, easting; // UTM coordinates

	private String zoneLetter; // UTM attribute
	private int zoneNumber; // UTM attribute

	/**
	 * Lat/lon and UTM are filled lazily. At least one of hasLatLon and hasUtm is true after
	 * construction, and each missing form is computed from the other on first access.
	 */
	private boolean hasLatLon = false; // Indicator for computed Latitude/Longitude coordinate
	private boolean hasUtm = false; // Indicator for computed Northing/Easting coordinate
	private boolean hasAltitude = false; // Indicator for valid altitude coordinate

	// ############## Constructors ##############
	/**
	 * Creates a UTM coordinate from latitude/longitude in degrees. The altitude of this coordinate will be
	 * considered invalid by calls to {@link #hasAltitude()}.
	 * 
	 * @param latitude
	 *            Coordinate latitude.
	 * @param longitude
	 *            Coordinate longitude.
	 */
	public UtmCoordinate(double latitude, double longitude) {
		// Only lat/lon is stored here. UTM is computed from it on first access, so a zone is never
		// chosen until a UTM getter is called.
		setLatLon(latitude, longitude);
	}
	
	/**
	 * Creates a UTM coordinate from latitude, longitude and altitude in degrees and meters.
	 * 
	 * @param latitude  Coordinate latitude.
	 * @param longitude Coordinate longitude.
	 * @param altitude  Coordinate altitude.
	 */
	public UtmCoordinate(double latitude, double longitude, double altitude) {
		setLatLon(latitude, longitude);
		setAltitude(altitude);
	}

	/**
	 * Creates a UTM datum. The altitude of this coordinate will be considered invalid by calls to
	 * {@link #hasAltitude()}.
	 * 
	 * @param easting
	 *            Coordinate easting.
	 * @param northing
	 *            Coordinate northing.
	 * @param zoneLetter
	 *            Zone letter.
	 * @param zoneNumber
	 *            Zone number.
	 */
	public UtmCoordinate(double easting, double northing, String zoneLetter, int zoneNumber) {
		setUtm(easting, northing, zoneLetter, zoneNumber);
	}

	/**
	 * Creates a UTM datum.
	 * 
	 * @param easting
	 *            Coordinate easting.
	 * @param northing
	 *            Coordinate northing.
	 * @param zoneLetter
	 *            Zone letter.
	 * @param zoneNumber
	 *            Zone number.
	 * @param altitude
	 *            Coordinate altitude.
	 */
	public UtmCoordinate(double easting, double northing, String zoneLetter, int zoneNumber, double altitude) {
		setUtm(easting, northing, zoneLetter, zoneNumber);
		setAltitude(altitude);
	}

	/**
	 * Creates a copy of the existing UTM coordinate.
	 * 
	 * @param other
	 *            Other UTM coordinate.
	 */
	public UtmCoordinate(UtmCoordinate other) {
		copyFrom(other);
	}

	/**
	 * Creates a UTM coordinate from an UTM string. The altitude of this coordinate will be considered invalid by
	 * calls to {@link #hasAltitude()}.
	 * 
	 * @param utm
	 *            UTM coordinate string in the format defined by {@link UtmCoordinate#UTM_PATTERN}.
	 */
	public UtmCoordinate(String utm) {
		// Only the whole string is accepted. Leading or trailing spaces, or a comma decimal
		// separator, cause an IllegalArgumentException. The zone number can still be out of range
		// and is rejected later by validateZone.
		Matcher matcher = UTM_PATTERN.matcher(utm);
		if(matcher.matches()) {
			assert matcher.groupCount() == 4;
			int zoneNumber = Integer.parseInt(matcher.group(1));
			String zoneLetter = matcher.group(2);
			setUtm(Double.parseDouble(matcher.group(3)), Double.parseDouble(matcher.group(4)), zoneLetter, zoneNumber);
		} else {
			throw new IllegalArgumentException("Given string is not valid UTM datum: '" + utm + "'");
		}
	}
	

	/**
	 * Creates a UTM datum.
	 * 
	 * @param easting
	 * @param northing
	 * @param isSouthHemisphere
	 * @param zoneNumber
	 */
	public UtmCoordinate(double easting, double northing, boolean isSouthHemisphere, int zoneNumber) {
		// The letter is taken from the latitude of the given northing/easting, so an easting or
		// northing outside the zone can give a band that validateZone rejects, or a
		// RuntimeException from latitudeBand.
		this(easting,northing, UtmConverter.zoneLetterOf(northing, easting, zoneNumber, isSouthHemisphere),
				zoneNumber);
	}

	/**
	 * Creates a UTM datum.
	 * 
	 * @param easting
	 * @param northing
	 * @param isSouthHemisphere
	 * @param zoneNumber
	 * @param altitude
	 */
	public UtmCoordinate(double easting, double northing, boolean isSouthHemisphere, int zoneNumber, double altitude) {
		this(easting,northing, UtmConverter.zoneLetterOf(northing, easting, zoneNumber, isSouthHemisphere),
				zoneNumber, altitude);
	}

	// ############## Getter and Setter methods ###############
	/**
	 * Returns the coordinate latitude in degrees.
	 * 
	 * @return Latitude.
	 */
	public final double getLatitude() {
		ensureLatLon();
		return latitude;
	}

	/**
	 * Returns the coordinate longitude in degrees.
	 * 
	 * @return Longitude.
	 */
	public final double getLongitude() {
		ensureLatLon();
		return longitude;
	}

	/**
	 * Returns the coordinate altitude.
	 * 
	 * @return Altitude.
	 */
	public final double getAltitude() {
		checkAltitude();
		return altitude;
	}

	/**
	 * Sets the altitude value.
	 * 
	 * @param altitude
	 */
	public final void setAltitude(double altitude) {
		this.altitude = altitude;
		hasAltitude = true;
	}

	/**
	 * Removes the altitude value.
	 */
	public final void clearAltitude() {
		altitude = 0;
		hasAltitude = false;
	}

	/**
	 * Checks if this coordinate has an altitude value.
	 * 
	 * @return <code>true</code>, if this coordinate has an altitude, <code>false</code>, otherwise.
	 */
	public final boolean hasAltitude() {
		return hasAltitude;
	}

	/**
	 * Returns the coordinate northing.
	 * 
	 * @return Northing.
	 */
	public final double getNorthing() {
		ensureUtm();
		return northing;
	}

	/**
	 * Returns the coordinate easting.
	 * 
	 * @return Easting.
	 */
	public final double getEasting() {
		ensureUtm();
		return easting;
	}

	/**
	 * Returns the coordinate UTM zone.
	 * 
	 * @return UTM zone letter.
	 */
	public final String getZoneLetter() {
		ensureUtm();
		return zoneLetter;
	}

	/**
	 * Returns the coordinate UTM zone.
	 * 
	 * @return UTM zone number.
	 */
	public final int getZoneNumber() {
		ensureUtm();
		return zoneNumber;
	}

	// ############## Miscellaneous methods ###############
	
	/**
	 * Returns the horizontal distance between this UTM coordinate and a given UTM coordinate.
	 * 
	 * @param other
	 *            Other UTM coordinate.
	 * @return Distance in meters.
	 */
	public final double distanceTo(UtmCoordinate other) {
		ensureUtm();
		Vector2D differenceVector = offsetTo(other);
		return Math.sqrt(differenceVector.x * differenceVector.x + differenceVector.y * differenceVector.y);
	}

	/**
	 * Returns the vector from this UTM position to another UTM position in meters.
	 * <p>
	 * Both UTM coordinates must have a valid altitude value associated.
	 * 
	 * @param other
	 *            Other UTM coordinate.
	 * @return Vector in meters.
	 */
	public final Vector3D vectorTo(UtmCoordinate other) {
		checkAltitude();
		ensureUtm();
		Vector2D hor = offsetTo(other);
		double altDiff = other.getAltitude() - altitude;
		return new Vector3D(hor.x, hor.y, altDiff);
	}

	/**
	 * Compute the hash code for this UTM coordinate.
	 * 
	 * @return Hash code.
	 */
	@Override
	public int hashCode() {
		// Hashes lat/lon, so a coordinate built from UTM converts to lat/lon the first time it is
		// hashed. Because equals also compares lat/lon, equal objects hash alike.
		long lat = Double.doubleToRawLongBits(getLatitude());
		long lon = Double.doubleToRawLongBits(getLongitude());
		return (int) (lat ^ (lat >> 32) ^ lon ^ (lon >> 32));
	}

	@Override
	public boolean equals(Object obj) {
		// UTM and altitude are compared first, so the lat/lon conversion runs only when they
		// already match.
		boolean result = true;
		if(obj instanceof UtmCoordinate) {
			UtmCoordinate other = (UtmCoordinate) obj;
			result = hasSameAltitude(this, other) && hasSameUtm(this, other);

			if(result) {
				result = hasSameLatLon(this, other); // evaluate only if necessary
			}
		} else {
			result = false;
		}

		return result;
	}

	public static final boolean hasSameAltitude(UtmCoordinate first, UtmCoordinate second) {
		// Two coordinates without altitude are the same whatever the stored altitude field holds;
		// clearAltitude resets it to 0 anyway.
		return first.hasAltitude == second.hasAltitude
				&& (!first.hasAltitude || first.altitude == second.altitude);
	}

	public static final Double altitudeOrNull(UtmCoordinate coord) {
		return coord.hasAltitude ? Double.valueOf(coord.altitude) : null;
	}

	public static final boolean hasSameUtm(UtmCoordinate first, UtmCoordinate second) {
		first.ensureUtm();
		second.ensureUtm();
		// Exact double comparison: values that have gone through a round trip between lat/lon and
		// UTM seldom compare equal.
		return first.easting == second.easting && first.northing == second.northing
				&& first.zoneNumber == second.zoneNumber && first.zoneLetter.equals(second.zoneLetter);
	}

	public static final boolean hasSameLatLon(UtmCoordinate first, UtmCoordinate second) {
		first.ensureLatLon();
		second.ensureLatLon();
		return first.latitude == second.latitude && first.longitude == second.longitude;
	}

	/**
	 * Returns the vector (offset) from this UTM position to another UTM position in meters.
	 * 
	 * @param other
	 *            Other UTM coordinate.
	 * @return Vector in meters.
	 */
	public final Vector2D offsetTo(UtmCoordinate other) {
		double horizontal;
		double vertical;
		ensureUtm();
		// Coordinates compare by full zone, so the same number with different letters takes the
		// approximate path below.
		if(this.getZone().equals(other.getZone())) {
			horizontal = other.getEasting() - this.getEasting();
			vertical = other.getNorthing() - this.getNorthing();
		} else {
			LOG.warn("Coordinates are not within the same UTM zone, results may be imprecise");
			// The signum of the zone-number difference selects the branch in eastingDelta: 0 means
			// same number but a different band, negative means this coordinate lies to the west.
			horizontal = eastingDelta(other, Math.signum((this.getZoneNumber() - other.getZoneNumber())));
			vertical = northingDelta(other);
		}

		return new Vector2D(horizontal, vertical);
	}

	private double northingDelta(UtmCoordinate other) {
		double thisNorthingOfZone = this.getNorthing();
		double thatNorthingOfZone = other.getNorthing();

		// Southern northings count from a false northing of 1e7 at the equator, so 1e7 is
		// subtracted to measure both values from the equator (negative in the south).
		double thisNorthing = this.getLatitude() < 0 ? (this.getNorthing() - 1e7) : thisNorthingOfZone;
		double thatNorthing = other.getLatitude() < 0 ? (other.getNorthing() - 1e7) : thatNorthingOfZone;

		return thatNorthing - thisNorthing;
	}

	private double eastingDelta(UtmCoordinate other, float zoneDiff) {
		double horizontal;
		if(zoneDiff == 0) { // same zone number, different latitude band
			// Re-projects the other longitude onto this coordinate's latitude, so only the
			// east-west part is measured; positive when the other coordinate lies to the east.
			UtmCoordinate thatDecPos = new UtmCoordinate(this.getLatitude(), other.getLongitude());
			horizontal = thatDecPos.getEasting() - this.getEasting();
		} else if(zoneDiff < 0) { // this is in a westerly zone
			UtmCoordinate thatDecPos = new UtmCoordinate(this.getLatitude(), other.getLongitude());
			Vector2D zone = UtmConverter.getZoneBounds(this.getZone());
			double rightEastZone = zone.y; // right/east bound of the zone
			double thisEast = rightEastZone - this.getEasting();
			// Whole zone widths between the two zones, e.g. zones 32 and 34 give one intermediate
			// zone width. Adjacent zones give 0.
			double eastFromZone = (rightEastZone - zone.x) * (other.getZoneNumber() - (this
					.getZoneNumber() + 1));
			double thatEast = (thatDecPos.getEasting() - zone.x) + (thisEast + eastFromZone);
			horizontal = thatEast;
		} else {
			UtmCoordinate thatDecPos = new UtmCoordinate(this.getLatitude(), other.getLongitude());
			Vector2D zone = UtmConverter.getZoneBounds(this.getZone());
			double rightEastZone = zone.y; // right/east bound of the zone
			double thatEast = rightEastZone - thatDecPos.getEasting();
			double eastFromZone = (rightEastZone - zone.x) * (this.getZoneNumber() - (other
					.getZoneNumber() + 1));
			double thisEast = (this.getEasting() - zone.x) + (thatEast + eastFromZone);
			horizontal = -thisEast;
		}
		return horizontal;
	}

	/**
	 * Checks if this coordinate has the same UTM zone as the give coordinate.
	 * 
	 * @param other
	 *            Other UTM coordinate.
	 * @return <code>true</code>, if the coordinates have the same UTM zone.
	 */
	public final boolean isSameZone(UtmCoordinate other) {
		ensureUtm();
		return this.zoneNumber == other.getZoneNumber() && this.zoneLetter.equals(other.getZoneLetter());
	}

	/**
	 * Returns the UTM zone of this coordinate (e.g. 33U).
	 * 
	 * @return UTM zone.
	 */
	public final String getZone() {
		ensureUtm();
		// For example zone 33 with letter "U" gives "33U", zone 5 gives "5U".
		return zoneNumber + zoneLetter;
	}

	/**
	 * Returns the coordinate's Hemisphere.
	 * 
	 * @return The coordinate's Hemisphere (true = northern hemisphere, false = southern hemisphere).
	 */
	public final boolean isNorthernHemisphere() {
		ensureUtm();
		// Letters before 'N' are southern.
		return !UtmConverter.isSouthernLetter(zoneLetter.charAt(0));
	}

	/**
	 * Returns a UTM string of this coordinate (e.g. "33U  251000.00m E  5443000.00m N").
	 * 
	 * @return UTM coordinate string.
	 */
	public final String toUtmString() {
		return formatUtm(null);
	}

	/**
	 * Returns a UTM string of this coordinate (e.g. "33U  251000.00m E  5443000.00m N").
	 * 
	 * @return UTM coordinate string.
	 */
	public final String formatUtm(NumberFormat format) {
		ensureUtm();
		// With a null format, Double.toString is used, so large values can appear in exponent
		// notation, e.g. 5443000.0 prints as 5443000.0 while 1.0E7 uses an exponent.
		return getZone() + "  " + (format != null ? format.format(easting) : easting) + "m E  "
				+ (format != null ? format.format(northing) : northing) + "m N";
	}

	/**
	 * Returns a string representation using the ordered fields: <i>zone number zone letter easting northing</i>.
	 */
	public final String toShortString() {
		ensureUtm();
		return getZoneNumber() + " " + getZoneLetter() + " " + easting + " " + northing;
	}

	/**
	 * Returns a well-formed lat/lon coordinate string of this instance.
	 * 
	 * @return Lat/lon string.
	 */
	public final String toLatLonString() {
		ensureLatLon();
		String result = "latitude " + latitude + ", longitude " + longitude;
		if(hasAltitude) {
			result += ", altitude " + altitude + "m";
		}
		return result;
	}

	/**
	 * Returns a well-formed UTM coordinate string of this instance.
	 * 
	 * @return UTM coordinate string
	 */
	@Override
	public String toString() {
		String result = formatUtm(COORDINATE_FORMAT);
		if(hasAltitude) {
			result += ", altitude " + COORDINATE_FORMAT.format(altitude) + "m";
		}
		return result;
	}

	/**
	 * Checks if the given UTM string is in the well-formed format defined by {@link UtmCoordinate#UTM_PATTERN}.
	 * 
	 * @param utm
	 *            UTM coordinate string.
	 * @return <code>true</code> if the string is well-formed format according to
	 *         {@link UtmCoordinate#UTM_PATTERN}.
	 */
	public static final boolean isValid(String utm) {
		return UTM_PATTERN.matcher(utm).matches();
	}

	public static final boolean isFullEasting(double easting) {
		// An easting of more than 100000 m counts as full; exactly 100000 does not.
		return easting > 100000;
	}

	// ############## Copy methods ###############
	public void copyFrom(UtmCoordinate other) {
		// Copies the values and the flags together, so the copy has the same computed state as the
		// original.
		this.hasLatLon = other.hasLatLon;
		this.hasUtm = other.hasUtm;
		this.latitude = other.latitude;
		this.longitude = other.longitude;
		this.hasAltitude = other.hasAltitude;
		this.altitude = other.altitude;
		this.northing = other.northing;
		this.easting = other.easting;
		this.zoneLetter = other.zoneLetter;
		this.zoneNumber = other.zoneNumber;
	}

	// ############## Private methods ###############
	/**
	 * Sets the coordinate values as UTM coordinate.
	 * 
	 * @param easting
	 *            UTM easting in meters.
	 * @param northing
	 *            UTM northing in meters.
	 * @param zoneLetter
	 *            Zone letter.
	 * @param zoneNumber
	 *            Zone number.
	 */
	private void setUtm(double easting, double northing, String zoneLetter, int zoneNumber) {
		// Validation runs before any field is set, so an invalid zone leaves the object unchanged.
		validateZone(zoneNumber, zoneLetter);
		this.easting = easting;
		this.northing = northing;
		this.zoneLetter = zoneLetter;
		this.zoneNumber = zoneNumber;
		this.hasUtm = true;
	}

	private void validateZone(int zoneNumber, String zoneLetter) {
		boolean valid = true;
		if(zoneNumber < 1 || zoneNumber > 60) {
			throw new IllegalArgumentException("Invalid zone number: '" + zoneNumber + "'");
		}

		if(zoneLetter.length() == 1) {
			char zoneLetterC = zoneLetter.charAt(0);
			// The letter test accepts A, B, Y and Z, which latitudeBand never produces; lat/lon
			// conversion treats A and B as southern.
			valid = zoneLetterC >= 'A' && zoneLetterC <= 'Z' && zoneLetterC != 'I' && zoneLetterC != 'O';
		} else {
			valid = false;
		}

		if(!valid) {
			throw new IllegalArgumentException("Invalid zone letter: '" + zoneLetter + "'");
		}
	}

	/**
	 * Sets the coordinate values as lat/lon coordinate. The longitude will be normalized to the range [-180, +180].
	 * 
	 * @param latitude
	 *            Latitude in degrees.
	 * @param longitude
	 *            Longitude in degrees.
	 */
	private void setLatLon(double latitude, double longitude) {
		// Reduces the longitude to the range -180 to 180, e.g. 370 % 360 gives 10, and 190 gives
		// 190 - 360 = -170.
		double longNorm = longitude % 360;
		longNorm = longNorm - (int) ((longNorm + 180) / 360) * 360;
		if(longNorm < -180) {
			longNorm = (longNorm % 180) + 180;
		}
		// The latitude is checked after normalisation but before any field is set, so a rejected
		// value leaves the object unchanged.
		validateLatitude(latitude);
		this.latitude = latitude;
		this.longitude = longNorm;
		this.hasLatLon = true;
	}

	private void checkAltitude() {
		if(!hasAltitude) {
			throw new RuntimeException("The coordinate " + toUtmString() + " has no valid altitude value.");
		}
	}

	private final void ensureUtm() {
		if(!hasUtm) {
			computeUtm();
		}
	}

	private final void ensureLatLon() {
		if(!hasLatLon) {
			computeLatLon();
		}
	}

	private final void computeLatLon() {
		// Only valid while hasUtm is true. Every constructor sets one form, so at least one of the
		// two is present.
		assert hasUtm; // lat/lon is computed from the UTM values
		LatLonCoordinate computed = UtmConverter.toLatLon(northing, easting, zoneNumber, zoneLetter);
		setLatLon(computed.latitude, computed.longitude);
	}

	private final void computeUtm() {
		assert hasLatLon;
		UtmPosition computed = UtmConverter.toUtm(latitude, longitude);
		setUtm(computed.easting, computed.northing, computed.zoneLetter, computed.zoneNumber);
	}

	private static final void validateLatitude(double latitude) {
		if(!isValidLatitude(latitude)) {
			throw new IllegalArgumentException("Latitude (" + latitude + ") out of UTM range.");
		}
	}

	public static final boolean isValidLatitude(double latitude) {
		// Accepts -80 to 84 inclusive, the same range that latitudeBand covers.
		return (latitude <= 84) && (latitude >= -80);
	}

}
