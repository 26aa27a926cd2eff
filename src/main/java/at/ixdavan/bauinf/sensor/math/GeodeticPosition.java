/*
 * Holds one point on the WGS-84 ellipsoid in two forms: ECEF x, y, z and geodetic latitude,
 * longitude (in radians) and height. The degree/radian constructor derives ECEF in closed form.
 * The ECEF constructor derives the geodetic values by iteration, but only when initialized is
 * true. No setter touches either form afterwards; offset and frame are stored alongside and
 * returned as set.
 */
package at.ixdavan.bauinf.sensor.math;

/**
 * WGS84 position
 */
public class GeodeticPosition {

    // Defined by WGS-84
    private static final double FLATTENING = 0.0033528106647474805;
    private static final double EQUATORIAL_RADIUS = 6378137;
    private static final double POLAR_RADIUS = 6356752.314245179;
    /**
     * This is a²/b. Divided by sqrt(1 + e'² cos²φ) it gives the same prime vertical radius N as
     * the a / sqrt(1 - e² sin²φ) used in convertGeodeticToEcef.
     */
    private final double axisRatio = Math.pow(EQUATORIAL_RADIUS, 2) / POLAR_RADIUS;
    private final double secondEccentricitySquared = (Math.pow(EQUATORIAL_RADIUS, 2) - Math.pow(POLAR_RADIUS, 2)) / Math.pow(POLAR_RADIUS, 2);
    private final double eccentricitySquared = (Math.pow(EQUATORIAL_RADIUS, 2) - Math.pow(POLAR_RADIUS, 2)) / Math.pow(EQUATORIAL_RADIUS, 2);

    private LocalFrame frame = null;
    /**
     * -1 marks geodetic values that were never computed; they keep that value when the ECEF
     * constructor gets initialized = false.
     */
    private double latitude = -1, longitude = -1, height = -1, offsetX = 0.0, offsetY = 0.0, offsetZ = 0.0;
    private boolean initialized = false;
    private double x, y, z;

    public GeodeticPosition(final double x, final double y, final double z, final boolean initialized) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.initialized = initialized;
        if (initialized)
            convertEcefToGeodetic();
    }

    public GeodeticPosition(final boolean degrees, final double latitude, final double longitude, final double height) {
        if (degrees) {
            this.latitude = Math.toRadians(latitude);
            this.longitude = Math.toRadians(longitude);
        } else {
            this.latitude = latitude;
            this.longitude = longitude;
        }
        this.height = height;

        convertGeodeticToEcef();
        initialized = true;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setFrame(LocalFrame frame) {
        this.frame = frame;
    }

    public LocalFrame getFrame() {
        return frame;
    }

    private void convertEcefToGeodetic() {
        final double p = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

        double currentHeight = 0;
        double oldHeight;
        // The starting latitude is the atan of z/p scaled by (a/b)², where p is the distance from
        // the z axis.
        double latitude_phi = Math.atan((z / p) * Math.pow(EQUATORIAL_RADIUS / POLAR_RADIUS, 2));
        double n = axisRatio / Math.sqrt(1 + secondEccentricitySquared * Math.pow(Math.cos(latitude_phi), 2));

        // iterate until the height changes by no more than 0.01
        do {
            oldHeight = currentHeight;
            // Height is p / cos φ - N for the latitude estimate of the previous pass.
            currentHeight = (p / Math.cos(latitude_phi) - n);
            // (1 - f)² equals b²/a², so the denominator is N(1 - e²) + h, matching the z formula
            // of the reverse conversion.
            latitude_phi = Math.atan((z / p) * (n + currentHeight)
                    / (n * Math.pow(1 - FLATTENING, 2) + currentHeight));
            n = axisRatio / Math.sqrt(1.0 + secondEccentricitySquared * Math.pow(Math.cos(latitude_phi), 2));
        } while (Math.abs(currentHeight - oldHeight) > 0.01);

        latitude = latitude_phi;
        height = currentHeight;
        // Longitude needs no iteration, because atan2 gives it directly.
        longitude = Math.atan2(y, x);
    }

    private void convertGeodeticToEcef() {
        // WGS-84 geodetic to ECEF coordinates
        double phi = this.latitude;
        double lambda = this.longitude;
        double h = this.height;

        // Example: latitude 0, longitude 0 and height 0 give N = a, so x = 6378137, y = 0 and z =
        // 0.
        double N = EQUATORIAL_RADIUS / Math.sqrt(1 - eccentricitySquared * Math.pow(Math.sin(phi), 2));
        this.x = (N + h) * Math.cos(phi) * Math.cos(lambda);
        this.y = (N + h) * Math.cos(phi) * Math.sin(lambda);
        this.z = (N * Math.pow(1 - FLATTENING, 2) + h) * Math.sin(phi);
    }

    public double getHeight() {
        return height;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setOffset(final double x, final double y, final double z) {
        this.offsetX = x;
        this.offsetY = y;
        this.offsetZ = z;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public double getOffsetZ() {
        return offsetZ;
    }

    /**
     * A local tangent frame anchored at a geodetic origin, with north-east-down or east-north-up
     * axes.
     */
    public static class LocalFrame {
        private final GeodeticPosition origin;
        private final boolean northEastDown;

        public LocalFrame(GeodeticPosition origin, boolean northEastDown) {
            this.origin = origin;
            this.northEastDown = northEastDown;
        }
    }
}
