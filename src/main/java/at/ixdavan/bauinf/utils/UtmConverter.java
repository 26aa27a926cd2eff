package at.ixdavan.bauinf.utils;

import java.util.HashMap;

/**
 *
 *  Conversion between WGS84 latitude/longitude and UTM (Universal Transverse Mercator) coordinates.
 */
public class UtmConverter {
	// ###################### CONSTANTS ######################
	// From World Geodetic System
	/** World's equatorial radius in meters */
	private static final double EQUATORIAL_RADIUS = 6378137.0;
	/** World's polar radius in meters */
	private static final double POLAR_RADIUS = 6356752.314;
	/**
	 * Not used by the code shown.
	 */
	private static final double EPSILON = 1e-8; // Floating point precision boundary

	// From datums
	private static final double SCALE_FACTOR = .9996;
	/** Third flattening (a - b) / (a + b) of the spheroid datum */
	private static final double THIRD_FLATTENING = 0.0016792204056685965;

	/**
	 * Keyed by band letter, or by three-character zone for the special zones. Values are (west
	 * easting, east easting) in metres. Filled by the static block below, which builds
	 * UtmCoordinate objects, so class initialisation depends on UtmCoordinate conversions working.
	 */
	private static HashMap<String, Vector2D> ZONE_BOUNDS = new HashMap<String, Vector2D>();
	static {
		// easting bounds of the latitude bands, taken at the centre latitude of each band
		final double ZONE_RIM = 5.99999999; // just below the 6 degree zone width
		// Bounds are taken at longitude 0 and just under 6°, so they fall in zone 31 and span
		// almost a full 6° width at the band's centre latitude.
		ZONE_BOUNDS.put("C", new Vector2D(new UtmCoordinate(-76.0, 0.0).getEasting(), new UtmCoordinate(-76.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("D", new Vector2D(new UtmCoordinate(-68.0, 0.0).getEasting(), new UtmCoordinate(-68.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("E", new Vector2D(new UtmCoordinate(-60.0, 0.0).getEasting(), new UtmCoordinate(-60.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("F", new Vector2D(new UtmCoordinate(-52.0, 0.0).getEasting(), new UtmCoordinate(-52.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("G", new Vector2D(new UtmCoordinate(-44.0, 0.0).getEasting(), new UtmCoordinate(-44.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("H", new Vector2D(new UtmCoordinate(-36.0, 0.0).getEasting(), new UtmCoordinate(-36.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("J", new Vector2D(new UtmCoordinate(-28.0, 0.0).getEasting(), new UtmCoordinate(-28.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("K", new Vector2D(new UtmCoordinate(-20.0, 0.0).getEasting(), new UtmCoordinate(-20.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("L", new Vector2D(new UtmCoordinate(-12.0, 0.0).getEasting(), new UtmCoordinate(-12.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("M", new Vector2D(new UtmCoordinate(-4.0, 0.0).getEasting(), new UtmCoordinate(-4.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("N", new Vector2D(new UtmCoordinate(4.0, 0.0).getEasting(), new UtmCoordinate(4.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("P", new Vector2D(new UtmCoordinate(12.0, 0.0).getEasting(), new UtmCoordinate(12.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("Q", new Vector2D(new UtmCoordinate(20.0, 0.0).getEasting(), new UtmCoordinate(20.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("R", new Vector2D(new UtmCoordinate(28.0, 0.0).getEasting(), new UtmCoordinate(28.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("S", new Vector2D(new UtmCoordinate(36.0, 0.0).getEasting(), new UtmCoordinate(36.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("T", new Vector2D(new UtmCoordinate(44.0, 0.0).getEasting(), new UtmCoordinate(44.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("U", new Vector2D(new UtmCoordinate(52.0, 0.0).getEasting(), new UtmCoordinate(52.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("V", new Vector2D(new UtmCoordinate(60.0, 0.0).getEasting(), new UtmCoordinate(60.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("W", new Vector2D(new UtmCoordinate(68.0, 0.0).getEasting(), new UtmCoordinate(68.0, ZONE_RIM).getEasting()));
		ZONE_BOUNDS.put("X", new Vector2D(new UtmCoordinate(78.0, 0.0).getEasting(), new UtmCoordinate(78.0, ZONE_RIM).getEasting()));

		// widened zones of band X
		final double XZONE_RIM = 8.99999999;
		ZONE_BOUNDS.put("31X", new Vector2D(new UtmCoordinate(78.0, 0.0).getEasting(), new UtmCoordinate(78.0, XZONE_RIM)
				.getEasting()));
		final double WIDE_XZONE_RIM = 11.99999999; // just below the 12 degree width of 33X and 35X
		ZONE_BOUNDS.put("33X", new Vector2D(new UtmCoordinate(78.0, 9.0).getEasting(), new UtmCoordinate(78.0, 9.0 + WIDE_XZONE_RIM)
				.getEasting()));
		ZONE_BOUNDS.put("35X", new Vector2D(new UtmCoordinate(78.0, 21.0).getEasting(), new UtmCoordinate(78.0, 21.0 + WIDE_XZONE_RIM)
				.getEasting()));
		ZONE_BOUNDS.put("37X", new Vector2D(new UtmCoordinate(78.0, 0.0).getEasting(), new UtmCoordinate(78.0, XZONE_RIM)
				.getEasting()));

		// zones 31V and 32V
		final double VZONE_RIM = 2.99999999;
		// measured at latitude 60, the centre of band V: 31V spans 0-3 degrees, 32V 3-12 degrees
		ZONE_BOUNDS.put("31V", new Vector2D(new UtmCoordinate(60.0, 0.0).getEasting(), new UtmCoordinate(60.0, VZONE_RIM)
				.getEasting()));
		ZONE_BOUNDS.put("32V", new Vector2D(new UtmCoordinate(60.0, 3.0).getEasting(), new UtmCoordinate(60.0, 3.0 + XZONE_RIM)
				.getEasting()));
	}

	// ###################### CONVERSION METHODS ######################

	/**
	 * Converts degrees to radians.
	 * 
	 * @param degrees
	 *            Current degree value of the coordinate angle.
	 * @return Given angle in radians.
	 */
	private static double toRadians(double degrees) {
		return degrees / 180 * Math.PI;
	}

	/**
	 * Converts radians to degrees.
	 * 
	 * @param radians
	 *            Current radians value of the coordinate angle.
	 * @return Given angle in degrees.
	 */
	private static double toDegrees(double radians) {
		return radians / Math.PI * 180;
	}

	// ###################### CORE COMPUTATION METHODS ######################
	/**
	 * Calculates the meridian arc length from the given latitude.
	 * 
	 * @param latitude
	 *            latitude in radians.
	 * @return length in meters.
	 */
	private static double meridianArc(double latitude) {
		double n = THIRD_FLATTENING;
		double n2 = Math.pow(n, 2);
		double n3 = Math.pow(n, 3);
		double n4 = Math.pow(n, 4);
		double n5 = Math.pow(n, 5);

		// 6367444.657 is the mean of equatorial and polar radius
		double a0 = 6367444.657 * (1 + n2 / 4 + n4 / 64);
		// Series coefficients in the third flattening n. Truncation at n^5 keeps the arc accurate
		// to well under a millimetre.
		double a2 = -3 * n / 2 + 9 * n3 / 16 + -3 * n5 / 32;
		double a4 = 15 * n2 / 16 + -15 * n4 / 32;
		double a6 = -35 * n3 / 48 + 105 * n5 / 256;
		double a8 = n4 * 315 / 512;

		return (latitude + a2 * Math.sin(2 * latitude) + a4 * Math.sin(4 * latitude)
				+ a6 * Math.sin(6 * latitude) + a8 * Math.sin(8 * latitude)) * a0;
	}

	/**
	 * Calculates the inverse of the meridian arc in order to get the latitude from a given length.
	 * 
	 * @param length
	 *            meridian arc length in meters.
	 * @return latitude in radians.
	 */
	private static double meridianArcInverse(double length) {
		double n = THIRD_FLATTENING;
		double n2 = Math.pow(n, 2);
		double n3 = Math.pow(n, 3);
		double n4 = Math.pow(n, 4);
		double n5 = Math.pow(n, 5);

		double mu0 = 6367444.657 * (1 + n2 / 4 + n4 / 64);
		double mu = length / mu0;

		// The inverse series. It expects a northing divided by the scale factor, with the false
		// origin already removed.
		double phi1Rad = mu + (3 * n / 2 + -27 * n3 / 32 + 269 * n5 / 512) * Math.sin(2 * mu)
				+ (21 * n2 / 16 + -55 * n4 / 32) * Math.sin(4 * mu)
				+ (151 * n3 / 96 + -417 * n5 / 128) * Math.sin(6 * mu)
				+ n4 * 1097 / 512 * Math.sin(8 * mu);

		return phi1Rad;
	}

	/**
	 * Calculates the Easting and Northing offsets from the central meridian for latitude and longitude.
	 * 
	 * @param latitude
	 *            latitude in radians.
	 * @param longitude
	 *            longitude in radian.
	 * @param meridian
	 *            reference meridian in radians.
	 * @return offsets [easting;northing]
	 */
	private static double[] latLonToOffsets(double latitude, double longitude, double meridian) {
		// This is e'^2 cos^2(lat), the second eccentricity squared times cos^2 of the latitude. It
		// is written nu2 and also used as c below.
		double nu2 = (Math.pow(EQUATORIAL_RADIUS, 2) - Math.pow(POLAR_RADIUS, 2)) / Math.pow(POLAR_RADIUS, 2)
				* Math.pow(Math.cos(latitude), 2);
		double N = Math.pow(EQUATORIAL_RADIUS, 2) / (POLAR_RADIUS * Math.sqrt(1 + nu2));
		double t = Math.tan(latitude);
		double t2 = t * t;

		// Longitude difference from the central meridian in radians. The series expansion loses
		// accuracy the further this moves from 0.
		double ai = (longitude
				- meridian);
		double c = nu2;
		
		// Easting and northing come out unscaled, with no false easting or false northing;
		// utmFromRadians applies both.
		double easting = N * Math.cos(latitude) * ai
				+ (N / 6 * Math.pow(Math.cos(latitude), 3)) * (1 - t2 + c) * Math.pow(ai, 3)
				+ (N / 120 * Math.pow(Math.cos(latitude), 5)) * (5 - 18 * t2 + t2 * t2 + 14 * c - 58 * t2 * c)
						* Math.pow(ai, 5)
				+ (N / 5040 * Math.pow(Math.cos(latitude), 7))
						* (61 - 479 * t2 + 179 * (t2 * t2) - t2 * t2 * t2) * Math.pow(ai, 7);

		double northing = meridianArc(latitude) + (t / 2 * N * Math.pow(Math.cos(latitude), 2)) * Math.pow(ai, 2)
				+ (t / 24 * N * Math.pow(Math.cos(latitude), 4)) * (5 - t2 + 9 * c + 4 * (c * c)) * Math.pow(ai, 4)
				+ (t / 720 * N * Math.pow(Math.cos(latitude), 6)) * (61 - 58 * t2 + t2 * t2 + 270 * c - c
						* (330 * t2)) * Math.pow(
						ai, 6)
				+ (t / 40320 * N * Math.pow(Math.cos(latitude), 8))
						* (1385 - 3111 * t2 + 543 * (t2 * t2) - t2 * (t2 * t2)) * Math.pow(ai, 8);
		return new double[] { easting, northing };
	}

	/**
	 * Calculates the latitude and longitude from the Easting and Northing offsets to the central meridian.
	 * 
	 * @param easting
	 *            in meters.
	 * @param northing
	 *            in meters.
	 * @param meridian
	 *            reference meridian in radians.
	 * @return latitude and longitude in radians [latitude;longitude].
	 */
	private static double[] offsetsToLatLon(double easting, double northing, double meridian) {
		// phi1 is the footpoint latitude, the latitude whose meridian arc equals the given
		// northing.
		double phi1 = meridianArcInverse(northing);

		double nu2 = (Math.pow(EQUATORIAL_RADIUS, 2) - Math.pow(POLAR_RADIUS, 2)) / Math.pow(POLAR_RADIUS, 2)
				* Math.pow(Math.cos(phi1), 2);
		double N = Math.pow(EQUATORIAL_RADIUS, 2) / (POLAR_RADIUS * Math.sqrt(1 + nu2));
		double t = Math.tan(phi1);
		double t2 = t * t;
		double t4 = t2 * t2;
		double N2 = N * N;
		double N3 = N2 * N;
		double N4 = N3 * N;
		double N5 = N4 * N;
		double N6 = N5 * N;
		double N7 = N6 * N;

		double latitude = phi1 + (-1 - nu2) * (t / (2 * N2)) * (easting * easting) + t / (24 * N4)
				* (5 + 3 * t2 + 6 * nu2 - 6 * t2 * nu2 - 3 * (nu2 * nu2) - 9 * t2 * (nu2 * nu2)) * Math.pow(easting, 4)
				+ (-61 - 90 * t2 - 45 * t4 - 107 * nu2 + nu2 * (162 * t2)) * (t / (720 * N6)) * Math.pow(easting, 6)
				+ t / (N * N7 * 40320) * (1385 + 3633 * t2 + 4095 * t4 + 1575 * (t4 * t2)) * Math.pow(easting, 8);
		double longitude = meridian + (1 / (N * Math.cos(phi1))) * easting + (1 / (6 * N3 * Math.cos(phi1))) * (-1
				- 2 * t2 - nu2) * Math.pow(easting, 3)
				+ (1 / (120 * N5 * Math.cos(phi1))) * (5 + 28 * t2 + 24 * t4 + 6 * nu2 + 8 * t2 * nu2)
						* Math.pow(easting, 5)
				+ (1 / (5040 * N7 * Math.cos(phi1))) * (-61 - 662 * t2 - 1320 * t4 - 720 * (t4 * t2)) * Math.pow(
						easting, 7);

		return new double[] { latitude, longitude };
	}

	/**
	 * Converts Latitude and Longitude to UTM coordinates in the given zone.
	 * 
	 * @param latitude
	 *            latitude in radians.
	 * @param longitude
	 *            longitude in radians.
	 * @param zoneNumber
	 *            numeric value of the zone of the coordinates.
	 * @return utm coordinates [easting;northing].
	 */
	private static double[] utmFromRadians(double latitude, double longitude, int zoneNumber) {
		double meridianOfZone = centralMeridian(zoneNumber);
		double[] eastingNorthing = latLonToOffsets(latitude, longitude, meridianOfZone);
		double easting = eastingNorthing[0];
		double northing = eastingNorthing[1];

		// The false easting of 500000 puts the central meridian at 500000, e.g. an offset of 0
		// gives 500000.
		easting = easting * SCALE_FACTOR + 500000;
		northing *= SCALE_FACTOR;

		// Southern latitudes give a negative arc and get a false northing of 1e7, e.g. -1000 m
		// becomes 9999000.
		if(northing < 0) {
			northing += 10000000;
		}
		return new double[] { easting, northing };
	}

	/**
	 * Converts UTM to Latitude and Longitude by removing the 500000m shift of the central meridian.
	 * 
	 * @param easting
	 *            coordinate in meters.
	 * @param northing
	 *            in meters.
	 * @param zoneNumber
	 *            numeric value of the zone of the coordinates.
	 * @param southern
	 *            <code>true</code> for southern hemisphere, <code>false</code> for northern hemisphere.
	 * @return latitude and longitude in radians [latitude;longitude].
	 */
	private static double[] utmToRadians(double easting, double northing, int zoneNumber, boolean southern) {
		double x = easting - 500000;
		// Subtracts the false northing for southern letters. This assumes the stored northing
		// carries the 1e7 offset.
		double y = southern ? northing - 1e7 : northing;

		double meridian = centralMeridian(zoneNumber);

		double utmScaling = SCALE_FACTOR;
		double[] latLon = offsetsToLatLon(x / utmScaling, y / utmScaling, meridian);

		return latLon;
	}

	/**
	 * Calculates the letter of the latitude band of the corresponding latitude value.
	 * 
	 * @param latitude
	 *            latitude in degrees.
	 * @return latitude band letter.
	 */
	private static char latitudeBand(double latitude) {
		char letter;
		// Bands are 8° wide except X, which spans 72 to 84. Each lower bound is inclusive, e.g.
		// exactly 0 gives 'N' and exactly -80 gives 'C'.
		if(84 >= latitude && latitude >= 72) letter = 'X';
		else if(72 > latitude && latitude >= 64) letter = 'W';
		else if(64 > latitude && latitude >= 56) letter = 'V';
		else if(56 > latitude && latitude >= 48) letter = 'U';
		else if(48 > latitude && latitude >= 40) letter = 'T';
		else if(40 > latitude && latitude >= 32) letter = 'S';
		else if(32 > latitude && latitude >= 24) letter = 'R';
		else if(24 > latitude && latitude >= 16) letter = 'Q';
		else if(16 > latitude && latitude >= 8) letter = 'P';
		else if(8 > latitude && latitude >= 0) letter = 'N';
		else if(0 > latitude && latitude >= -8) letter = 'M';
		else if(-8 > latitude && latitude >= -16) letter = 'L';
		else if(-16 > latitude && latitude >= -24) letter = 'K';
		else if(-24 > latitude && latitude >= -32) letter = 'J';
		else if(-32 > latitude && latitude >= -40) letter = 'H';
		else if(-40 > latitude && latitude >= -48) letter = 'G';
		else if(-48 > latitude && latitude >= -56) letter = 'F';
		else if(-56 > latitude && latitude >= -64) letter = 'E';
		else if(-64 > latitude && latitude >= -72) letter = 'D';
		else if(-72 > latitude && latitude >= -80) letter = 'C';
		else
			throw new RuntimeException("Current Latitude value: " + latitude + " is out of latitude range");

		return letter;
	}

	// ###################### PUBLIC CONVERSION METHODS ######################
	/**
	 * Calculates the UTM coordinates of the given latitude and longitude values in the according UTM zone.
	 * 
	 * @param latitude
	 *            latitude in degrees.
	 * @param longitude
	 *            longitude in degrees.
	 * @return UTM representation of the coordinate.
	 */
	public static UtmPosition toUtm(double latitude, double longitude) {
		int zoneNumber = zoneNumber(latitude, longitude);
		return toUtmInZone(latitude, longitude, zoneNumber);
	}

	public static UtmPosition toUtmInZone(double latitude, double longitude, int zoneNumber) {
		double latRad = toRadians(latitude);
		double lonRad = toRadians(longitude);
		double[] utm = utmFromRadians(latRad, lonRad, zoneNumber);
		char zoneLetter = latitudeBand(latitude);
		double easting = utm[0];
		double northing = utm[1];
		return new UtmPosition(northing, easting, zoneNumber, zoneLetter);
	}

	/**
	 * Determines the zone of a given latitude and longitude value.
	 * 
	 * @param latitude
	 *            latitude in degrees.
	 * @param longitude
	 *            longitude in degrees.
	 * @return numeric value of the zone.
	 */
	private static final int zoneNumber(double latitude, double longitude) {
		// Standard 6° zones counted from -180, e.g. longitude 15 gives (195 / 6) + 1 = 33.
		// Longitude 180 exactly gives 61.
		int zoneNumber = (int) ((180.0 + longitude) / 6) + 1;

		// Special zone handling
		if(latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0 && longitude < 12.0) {
			zoneNumber = 32;
		}

		// Special zones for Svalbard
		if(latitude >= 72.0 && latitude <= 84.0) {
			if(longitude >= 0.0 && longitude < 9.0) zoneNumber = 31;
			else if(longitude >= 9.0 && longitude < 21.0) zoneNumber = 33;
			else if(longitude >= 21.0 && longitude < 33.0) zoneNumber = 35;
			else if(longitude >= 33.0 && longitude < 42.0) zoneNumber = 37;
		}
		return zoneNumber;
	}

	public static LatLonCoordinate toLatLon(double northing, double easting, int zoneNumber, String zoneLetter) {
		return toLatLonInZone(northing, easting, zoneNumber, isSouthernLetter(zoneLetter.charAt(0)));
	}

	public static boolean isSouthernLetter(char zoneLetterC) {
		// Letters before 'N' are southern, so 'M' is southern and 'N' is northern.
		return (zoneLetterC - 'N') < 0;
	}

	/**
	 * Translates UTM to Latitude and Longitude coordinates.
	 * 
	 * @param northing
	 *            in meters.
	 * @param easting
	 *            in meters.
	 * @param zoneNumber
	 *            numeric value of the zone of the coordinates.
	 * @param isSouthern
	 *            <code>true</code> for southern hemisphere, <code>false</code> for northern hemisphere.
	 * @return encapsulated latitude and longitude in degrees.
	 */
	public static LatLonCoordinate toLatLonInZone(double northing, double easting, int zoneNumber, boolean isSouthern) {
		double[] latLon = utmToRadians(easting, northing, zoneNumber, isSouthern);
		double latitude = toDegrees(latLon[0]);
		double longitude = toDegrees(latLon[1]);
		return new LatLonCoordinate(latitude, longitude);
	}

	/**
	 * Computes the zone letter of the given UTM coordinate.
	 * 
	 * @param northing
	 *            Northing in meters.
	 * @param easting
	 *            Easting in meters.
	 * @param zoneNumber
	 *            Zone number.
	 * @param isSouthern
	 *            <code>true</code> for southern hemisphere, <code>false</code> for northern hemisphere.
	 * @return Zone letter.
	 */
	public static String zoneLetterOf(double northing, double easting, int zoneNumber, boolean isSouthern) {
		double[] latLon = utmToRadians(easting, northing, zoneNumber, isSouthern);
		double latitude = toDegrees(latLon[0]);
		return Character.toString(latitudeBand(latitude));
	}

	/**
	 * Returns the range of Eastings for a given UTM zone as a vector (left/west Easting, right/east Easting). The
	 * zones 31X, 33X, 35X, 37X, 31V and 32V have their own ranges; the zones 32X, 34X and 36X do not exist.
	 *
	 * @param zone
	 *            UTM zone: zone number and letter (e.g. “5U”, “12S” or “33X”).
	 * @return Vector with left Easting, right Easting.
	 */
	public static Vector2D getZoneBounds(String zone) {
		// The letter is the last character, the zone number the digits before it (e.g. "5U", "33U").
		String bloc = zone.substring(zone.length() - 1);
		if(bloc.equals("X")) {
			String first2 = zone.substring(0, zone.length() - 1);
			if(first2.equals("31") || first2.equals("33") || first2.equals("35") || first2.equals("37")) {
				return ZONE_BOUNDS.get(zone);
			} else if(first2.equals("32") || first2.equals("34") || first2.equals("36")) {
				throw new IllegalArgumentException("UTM Zone " + zone + " does not exist");
			}
		} else if(bloc.equals("V")) {
			String first2 = zone.substring(0, zone.length() - 1);
			// Only 31V and 32V use their own key; every other V zone uses the band entry.
			bloc = first2.equals("31") || first2.equals("32") ? zone : bloc;
		}

		// Returns null for a key that is not in the table, including X-band zones other than 31 to
		// 37.
		return ZONE_BOUNDS.get(bloc);
	}

	/**
	 * returns the central meridian of a numeric zone.
	 * 
	 * @param zoneNumber
	 *            numeric value of a UTM zone.
	 * @return central meridian in radians.
	 */
	private static double centralMeridian(int zoneNumber) {
		// The central meridian of zone z is 6z - 183 degrees, e.g. zone 33 gives 15°.
		return toRadians(-183.0 + zoneNumber * 6.0);
	}
}
