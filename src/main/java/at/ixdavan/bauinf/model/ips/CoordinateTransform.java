package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.position.TransformationChangeListener;
import at.ixdavan.bauinf.position.TransformationChangeSource;
import at.ixdavan.bauinf.utils.AffineMapping;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.TranslationMapping;
import at.ixdavan.bauinf.utils.UtmConverter;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.UtmPosition;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

/**
 * A CoordinateTransform maps coordinates between two 3-dimensional coordinate systems using a transformation matrix
 * which is computed from pairs of 3d points in both systems by a {@link TransformEstimator}.
 */
public class CoordinateTransform implements TransformationChangeListener {
	/**
	 * Tolerance used when checking the bottom row of an affine matrix.
	 */
	private static final double TOLERANCE = 1E-8;
	private static final Logger LOGGER = Logger.getLogger(CoordinateTransform.class);

	private static final TransformEstimator DEFAULT_ESTIMATOR = new AffineMapping();

	private static final Array2DRowRealMatrix IDENTITY_MATRIX;
	/** mapping with no transformation at all */
	public static final CoordinateTransform IDENTITY;

	static {
		RealMatrix tempIdentity = MatrixUtils.createRealIdentityMatrix(4);
		// false wraps the identity data without copying it; this shared matrix must never be
		// edited.
		IDENTITY_MATRIX = new Array2DRowRealMatrix(tempIdentity.getData(), false);
		IDENTITY = new CoordinateTransform(DEFAULT_ESTIMATOR);
		IDENTITY.matrix = IDENTITY_MATRIX.copy(); // needs copy() because output can be edited
		// Identity is its own inverse, so both fields share one matrix.
		IDENTITY.inverseMatrix = IDENTITY.matrix; // no need to copy a second time, inverse is only set == not edited
	}

	/** matrix that maps local coordinate system to global one */
	private RealMatrix matrix;
	/** matrix for vice versa mapping */
	private RealMatrix inverseMatrix;

	/** list of control points */
	private List<ControlPoint> controlPoints = new ArrayList<ControlPoint>();

	/** utility to estimate parameters from control points */
	private final TransformEstimator estimator;

	/**
	 * creates a new mapping
	 * @param estimator utility that computes the matrices from the control points
	 */
	public CoordinateTransform(TransformEstimator estimator) {
		this.estimator = estimator;
	}

	/**
	 * adds a pair of corresponding coordinates to enhance preciseness of transform; setting isControlPoint to true
	 * marks this pair as a 'must match' coordinate pair and will restrict transformation in a way that transformed
	 * coordinate will equal local coordinates
	 * @param localCoords corresponding local coordinate
	 * @param globalCoords corresponding global coordinate
	 * @param controlPoint true only if this coordinate pair should be met exactly after the transformation has been set
	 */
	public void addControlPoint(Vector3D localCoords, UtmCoordinate globalCoords, boolean controlPoint) {
		appendControlPoint(new ControlPoint(localCoords, globalCoords, controlPoint));
	}

	/**
	 * appends the given control point to the list of control points if both the new and all existing ControlPoints use
	 * the same zone.
	 * 
	 * @param cpNew
	 * @throws IllegalArgumentException in case of zone missmatch
	 */
	public void appendControlPoint(ControlPoint cpNew) {
		// All control points must use the zone of the first one, so later conversions can use one
		// reference zone.
		if (this.controlPoints.size() > 0) {
			final UtmCoordinate geoA = this.controlPoints.get(0).geoPosition;
			final UtmCoordinate geoB = cpNew.geoPosition;
			if (!geoA.isSameZone(geoB)) {
				throw new IllegalArgumentException("Zones not equal: " + geoA.getZone() + " vs. " + geoB.getZone());
			}
		}
		this.controlPoints.add(cpNew);
		// Adding a control point drops the cached matrices, so the next use fits them again.
		this.matrix = null;
		this.inverseMatrix = null;
	}

	/**
	 * utility that provides a copy of the list of all control points registered and made available to this transform.
	 * 
	 * @return list of all registered points
	 */
	public List<ControlPoint> getControlPoints() {
		// An empty list is treated as an error, not returned as an empty copy.
		if (this.controlPoints.isEmpty())
			throw new IllegalStateException("There exists no mapping");
		return new ArrayList<ControlPoint>(this.controlPoints);
	}

	public static Matrix3x3 concatenate(CoordinateTransform transformA, CoordinateTransform transformB) {
		// Maps A's local space through global space into B's local space, B^-1 * A. Both
		// transforms must already be fitted or this throws a NullPointerException.
		return extractAffine2D(transformA.matrix.preMultiply(transformB.inverseMatrix));
	}

	/**
	 * utility that instantiates a transform generating a small utm rectangle around a given geo coordinate
	 * 
	 * @param zone
	 * @return
	 */
	public static CoordinateTransform fromZone(UtmCoordinate zone) {
		final CoordinateTransform transform = new CoordinateTransform(new TranslationMapping());

		final double easting = zone.getEasting();
		final double northing = zone.getNorthing();
		final String zoneLetter = zone.getZoneLetter();
		final int zoneNumber = zone.getZoneNumber();
		final double referenceAltitude;
		if (zone.hasAltitude())
			referenceAltitude = zone.getAltitude();
		else
			referenceAltitude = 0.0;

		// Half-width in metres of the square built from four corners plus the centre. With a
		// translation-only estimator, local (0,0,0) maps onto the zone's easting and northing.
		final double m = 100.0;

		final UtmCoordinate northEastGlobal = new UtmCoordinate(easting + m, northing + m, zoneLetter, zoneNumber,
				referenceAltitude);
		final Vector3D northEastLocal = new Vector3D(+m, +m, 0.0);

		final UtmCoordinate northWestGlobal = new UtmCoordinate(easting - m, northing + m, zoneLetter, zoneNumber,
				referenceAltitude);
		final Vector3D northWestLocal = new Vector3D(-m, +m, 0.0);

		final UtmCoordinate southWestGlobal = new UtmCoordinate(easting - m, northing - m, zoneLetter, zoneNumber,
				referenceAltitude);
		final Vector3D southWestLocal = new Vector3D(-m, -m, 0.0);

		final UtmCoordinate southEastGlobal = new UtmCoordinate(easting + m, northing - m, zoneLetter, zoneNumber,
				referenceAltitude);
		final Vector3D southEastLocal = new Vector3D(+m, -m, 0.0);

		final UtmCoordinate referencePointGlobal = new UtmCoordinate(zone);
		referencePointGlobal.setAltitude(referenceAltitude);
		final Vector3D referencePointLocal = new Vector3D(0.0, 0.0, 0.0);

		transform.addControlPoint(referencePointLocal, referencePointGlobal, false);
		transform.addControlPoint(northEastLocal, northEastGlobal, false);
		transform.addControlPoint(northWestLocal, northWestGlobal, false);
		transform.addControlPoint(southWestLocal, southWestGlobal, false);
		transform.addControlPoint(southEastLocal, southEastGlobal, false);

		// Called to fit the matrices now, so the returned transform is already usable.
		transform.isTransforming();
		return transform;
	}

	public static double sumOffsets(CoordinateTransform transformA, CoordinateTransform transformB) {
		// Sums the z-translation of A's forward matrix and B's inverse matrix; both must be
		// fitted.
		return transformA.matrix.getEntry(2, 3) + transformB.inverseMatrix.getEntry(2, 3);
	}

	/**
	 * 
	 * @return true if this mapping instance is ready
	 */
	public boolean isReady() {
		return ensureReady(false);
	}

	/**
	 * informs the caller whether a new coordinate transform will occur or not this operation can also be used to trigger
	 * the computation of the coordinate transform in the first place
	 * 
	 * @return true only if a non-identity transform will be applied during transformations.
	 */
	public boolean isTransforming() {
		// Calling this triggers fitting as a side effect when no matrix is cached.
		return ensureReady(false) && !isIdentity();
	}

	private boolean ensureReady(boolean required) {
		boolean isReady;
		// A failed fit leaves matrix null, so every later call tries the fit again.
		if (this.matrix == null) {
			isReady = this.estimate();
		} else
			isReady = true;
		if (required && !isReady) {
			throw new IllegalArgumentException("Mapping is not yet ready to transform, matrices not initialized.");
		}
		return isReady;
	}

	/**
	 * returns true if this transformation will return exactly the same values given. can be used to provide an
	 * optimization
	 * @return true if transformation will not alter anything
	 */
	public boolean isIdentity() {
		// Exact element-wise comparison; values that are only close to identity count as
		// transforming.
		return IDENTITY_MATRIX.equals(this.matrix);
	}

	/**
	 * transforms the given local coordinates into global coordinates using the internal transformation.
	 * 
	 * @param localCoordinate
	 * @return
	 */
	public UtmCoordinate transformPoint(Vector3D localCoordinate) {
		ensureReady(true);

		final UtmCoordinate ref = getReferenceZone();
		final Vector3D utmLocal = applyMatrix(this.matrix, localCoordinate, new Vector3D());
		final String zoneLetter = ref.getZoneLetter();
		final int zoneNumber = ref.getZoneNumber();
		return new UtmCoordinate(utmLocal.x, utmLocal.y, zoneLetter, zoneNumber, utmLocal.z);
	}

	/**
	 * utility that returns just any of the control points as a reference to a zone and position in utm coordinates. null
	 * will be returned if there are no control points registered.
	 * 
	 * @return null or the zone of one of the registered control points
	 */
	private UtmCoordinate getReferenceZone() {
		return this.controlPoints.isEmpty() ? null : this.controlPoints.get(0).geoPosition;
	}

	/**
	 * 
	 * @param localCoordinate
	 * @return a global coordinate of local coordinate transformed to UTM coordinates; altitude will be ignored and has
	 *         to be set manually. UtmCoordinate.hasAltitude() will return false in the returned UtmCoordinate-object.
	 */
	public UtmCoordinate transformPoint2D(Vector2D localCoordinate) {
		ensureReady(true);

		final UtmCoordinate transformed = transformPoint(new Vector3D(localCoordinate.x, localCoordinate.y, 0.0));
		transformed.clearAltitude();

		return transformed;
	}

	/**
	 * 
	 * @param utmCoordinate
	 * @return the local coordinate of the given utm coordinate
	 * @throws IllegalArgumentException if this transform instance has not been 'trained' by any control points
	 */
	public Vector3D inverseTransform(UtmCoordinate utmCoordinate) {
		ensureReady(true);

		final UtmCoordinate ref = getReferenceZone();
		final Vector3D localCoordinate;
		// Coordinates from another zone are first re-projected into the reference zone, so the
		// inverse matrix always sees one zone.
		if (ref.isSameZone(utmCoordinate)) {
			localCoordinate = new Vector3D(utmCoordinate.getEasting(), utmCoordinate.getNorthing(),
					utmCoordinate.getAltitude());
		} else {
			final UtmPosition utmLocal = UtmConverter.toUtmInZone(utmCoordinate.getLatitude(),
					utmCoordinate.getLongitude(), ref.getZoneNumber());
			localCoordinate = new Vector3D(utmLocal.easting, utmLocal.northing, utmCoordinate.getAltitude());
		}

		// The output reuses the input vector, so the intermediate local coordinate is overwritten.
		return applyMatrix(this.inverseMatrix, localCoordinate, localCoordinate);
	}

	/**
	 * 
	 * @param globalCoordinate
	 * @return globalCoordinate transformed to a local 2D coordinate using this mappings values
	 * @throws IllegalArgumentException if this transform instance has not been 'trained' by any control points
	 */
	public Vector2D inverseTransform2D(UtmCoordinate globalCoordinate) {
		ensureReady(true);

		final UtmCoordinate globalCoordinate2D = new UtmCoordinate(globalCoordinate);
		globalCoordinate2D.setAltitude(0.0);
		return inverseTransform(globalCoordinate2D).toVector2D();
	}

	/**
	 * A change of a track's heading moves the track's local positions, not the local coordinate
	 * system, so this mapping stays as it is; the change is logged.
	 */
	@Override
	public void onScalarChange(TransformationChangeSource origin, TransformationChangeListener.ChangeCause cause,
			double newValue, double oldValue) {
		LOGGER.debug("track " + origin + " changed scalar (" + cause + "): " + oldValue + " -> " + newValue);
	}

	/**
	 * A change of a track's offset moves the track's local positions, not the local coordinate
	 * system, so this mapping stays as it is; the change is logged.
	 */
	@Override
	public void onVectorChange(TransformationChangeSource origin, TransformationChangeListener.ChangeCause cause,
			Vector3D newValue, Vector3D oldValue) {
		LOGGER.debug("track " + origin + " changed vector (" + cause + "): " + oldValue + " -> " + newValue);
	}

	/** Same as {@link #inverseTransform2D(UtmCoordinate)}. */
	public Vector2D toLocal(UtmCoordinate globalCoordinate) {
		return inverseTransform2D(globalCoordinate);
	}

	/** Same as {@link #inverseTransform2D(UtmCoordinate)}. */
	public Vector2D transform(UtmCoordinate globalCoordinate) {
		return inverseTransform2D(globalCoordinate);
	}

	/** Same as {@link #inverseTransform2D(UtmCoordinate)}. */
	public Vector2D utmToVector2D(UtmCoordinate globalCoordinate) {
		return inverseTransform2D(globalCoordinate);
	}

	/** Same as {@link #transformPoint2D(Vector2D)}. */
	public UtmCoordinate toGlobal(Vector2D localCoordinate) {
		return transformPoint2D(localCoordinate);
	}

	/** Same as {@link #transformPoint2D(Vector2D)}. */
	public UtmCoordinate vector2DToUtm(Vector2D localCoordinate) {
		return transformPoint2D(localCoordinate);
	}

	/** Same as {@link #transformPoint(Vector3D)}. */
	public UtmCoordinate vector3DToUtm(Vector3D localCoordinate) {
		return transformPoint(localCoordinate);
	}

	public RealMatrix getMatrix() {
		ensureReady(true);
		return new Array2DRowRealMatrix(this.matrix.getData(), false);
	}

	public RealMatrix getInverseMatrix() {
		ensureReady(true);
		return new Array2DRowRealMatrix(this.inverseMatrix.getData(), false);
	}

	/**
	 * transforms the given vector with the given matrix
	 * @param operationMatrix
	 * @param vector
	 * @param output
	 * @return
	 */
	private static final Vector3D applyMatrix(RealMatrix operationMatrix, Vector3D vector, Vector3D output) {
		if (operationMatrix == null)
			throw new IllegalStateException("transformation matrix == null");
		// Homogeneous coordinates: w=1 makes the fourth column act as the translation.
		final RealVector realVector = new ArrayRealVector(new double[] { vector.x, vector.y, vector.z, 1.0 }, false);
		final RealVector transformed = operationMatrix.operate(realVector);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("operation matrix: " + operationMatrix + " maps: " + vector + " -> " + transformed);
		}
		output.x = transformed.getEntry(0);
		output.y = transformed.getEntry(1);
		output.z = transformed.getEntry(2);

		return output;
	}

	/**
	 * takes control points and optimizes the transform so that the new transform will map local coordinate on global
	 * coordinates as best it can.
	 * 
	 * @return true if the transform has been recalculated
	 */
	private boolean estimate() {
		boolean estimated;
		// Fewer than three points never reach the estimator, so the matrices stay null.
		if (this.controlPoints.size() < 3) {
			// need at least three points to calculate coefficients
			estimated = false;
		} else {
			this.estimator.reset();
			estimated = this.estimator.fit(this.controlPoints);
			if (estimated) {
				this.matrix = this.estimator.getMatrix();
				this.inverseMatrix = this.estimator.getInverseMatrix();
			}
		}
		return estimated;
	}

	/**
	 * 
	 * @param input - some 4x4 matrix in homogeneous coordinates
	 * @return
	 */
	public static Matrix3x3 extractAffine2D(RealMatrix input) {
		if (input.getColumnDimension() != 4 || input.getRowDimension() != 4)
			throw new IllegalArgumentException("The given matrix is not a 4x4 matrix: " + input);
		// Keeps the x/y linear part and x/y translation, and drops z. The bottom row is copied from
		// row 3 of the 4x4 input so that the affine check can flag perspective terms.
		final Array2DRowRealMatrix matrix3x3 = (Array2DRowRealMatrix)Matrix3x3.IDENTITY.copy();
		// linear part, first row
		matrix3x3.setEntry(0, 0, input.getEntry(0, 0));
		matrix3x3.setEntry(0, 1, input.getEntry(0, 1));

		// linear part, second row
		matrix3x3.setEntry(1, 0, input.getEntry(1, 0));
		matrix3x3.setEntry(1, 1, input.getEntry(1, 1));

		// translation
		matrix3x3.setEntry(0, 2, input.getEntry(0, 3)); // tx
		matrix3x3.setEntry(1, 2, input.getEntry(1, 3)); // ty

		// bottom
		matrix3x3.setEntry(2, 0, input.getEntry(3, 0));
		matrix3x3.setEntry(2, 1, input.getEntry(3, 1));

		if (!isAffineMatrix(matrix3x3))
			LOGGER.warn("the 3x3 matrix extracted is not an affine transformation: " + matrix3x3);

		return new Matrix3x3(matrix3x3.getDataRef());
	}

	public static boolean isAffineMatrix(RealMatrix input) {
		boolean isValid = input.isSquare() && input.getColumnDimension() == 3;
		final double[] inAffineTerms = new double[] { 0.0, 0.0, 1.0 };
		for (int col = 0; col < input.getColumnDimension(); col++) {
			// A NaN entry also fails, since the comparison is then false.
			if (isValid && Math.abs(inAffineTerms[col] - input.getEntry(2, col)) < TOLERANCE)
				isValid = true;
			else
				isValid = false;
		}
		return isValid;
	}

	@Override
	public String toString() {
		return this.matrix != null ? this.matrix.toString() : "Mapping: null";
	}

}
