/*
 * Fits a 4x4 homogeneous matrix that maps local control-point coordinates to global ones, and
 * keeps its inverse. fit first removes the average x and y offsets (global minus local) from the
 * points. Each axis then gets either a pure translation or a one-axis least-squares scale with
 * offset; when neither axis is a pure translation, a full 2D least-squares affine fit is used
 * instead. The average shift is put back on top and a z translation is appended. All helpers are
 * static and keep no state, so only the two matrices persist between fit and reset.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.model.ips.ControlPoint;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.model.ips.TransformEstimator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.DecompositionSolver;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

/**
 * Estimates an affine mapping from local to global coordinates, using pure translations
 * for the axes that need no scaling.
 */
public class AffineMapping implements TransformEstimator {
	
	/**
	 * Limit on the share of the spread that an x or y offset may lie from the average in
	 * isWithinTolerance. For example, offsets 2, 3 and 4 give average 3, spread 2 and factor 0.5,
	 * which is not below 0.01.
	 */
	public final static double MAX_TRANSLATION_DEVIATION = 0.01;
	/**
	 * For the z axis, the spread of offsets may be at most this fraction of the average offset:
	 * average 300 with spread 2 passes because 2 <= 3.
	 */
	public final static double MAX_SCALE_DEVIATION = 0.01;
	
	/**
	 * Bit flags returned by detectAxisTranslations; both set gives 3, so callers test each axis
	 * with a bitwise and.
	 */
	private final static int X_AXIS_FLAG = 1;
	private final static int Y_AXIS_FLAG = 2;

	private static final Logger LOG = Logger.getLogger(AffineMapping.class);

	/**
	 * Both stay null until a fit succeeds and are replaced together. The forward matrix is
	 * assigned only after its inverse was computed, so a failed fit leaves the previous pair in
	 * place.
	 */
	private RealMatrix forwardMatrix;
	private RealMatrix inverseMatrix;

	@Override
	public boolean fit(List<ControlPoint> p_mappings) {
		boolean fit = false;
		// Fewer than three points return false without touching the matrices. A RuntimeException
		// from a z offset spread outside tolerance is not caught and reaches the caller; only
		// InvalidMatrixException becomes false.
		if (p_mappings.size() >= 3) {
			try {
				RealMatrix forward = buildMatrix(p_mappings);
				RealMatrix zTranslation = buildAxisTranslation(p_mappings, 2);
				// Right-multiplying by the z translation puts the average z offset into the
				// translation column and leaves the x-y part unchanged, because column 2 of the
				// built matrix stays the unit z column.
				forward = forward.multiply(zTranslation);

				// QR inversion throws InvalidMatrixException for a singular forward matrix, for
				// example when a fitted scale is zero.
				inverseMatrix = new QRDecompositionImpl(forward).getSolver().getInverse();
				forwardMatrix = forward;

				fit = true;
				LOG.debug("localToGlobal mapping matrix: " + forwardMatrix);
			} catch (InvalidMatrixException e) {
				LOG.error("could not create local to global coordinate mapping: ", e);
				fit = false;
			}
		}

		return fit;
	}

	@Override
	public RealMatrix getMatrix() {
		return forwardMatrix;
	}

	@Override
	public RealMatrix getInverseMatrix() {
		return inverseMatrix;
	}

	@Override
	public void reset() {
		forwardMatrix = null;
		inverseMatrix = null;
	}

	/**
	 * Returns a fresh 4x4 identity backed by its own array; the concrete type lets toAffine2D
	 * write into that array through getDataRef.
	 */
	private static Array2DRowRealMatrix createIdentityMatrix() {
		final int dimension = 4;
		RealMatrix homogenous = MatrixUtils.createRealIdentityMatrix(dimension);
		final double[][] homogenousData = homogenous.getData();
		return new Array2DRowRealMatrix(homogenousData, false);
	}

	/**
	 * Returns xyTrans times xyScalRot: a point is first mapped by the per-axis or affine part
	 * fitted on offset-free points, then shifted back by the average x and y offsets.
	 */
	private static RealMatrix buildMatrix(List<ControlPoint> p_mappings) {
		RealMatrix result;
		// check deviation first
		TranslationStats xDeviation = computeDeviation(p_mappings, 0);
		RealMatrix xTrans = createIdentityMatrix();
		xTrans.setEntry(0, 3, xDeviation.average);
		TranslationStats yDeviation = computeDeviation(p_mappings, 1);
		RealMatrix yTrans = createIdentityMatrix();
		yTrans.setEntry(1, 3, yDeviation.average);
		RealMatrix xyTrans = xTrans.multiply(yTrans);

		// create a modified set of control points, without any translation
		List<ControlPoint> mappings2 = new ArrayList<>();
		// Subtracting the averages from easting and northing keeps zone and altitude, so the later
		// fits only see what is left after the mean shift. Local coordinates are reused unchanged.
		for (ControlPoint cp : p_mappings) {
			UtmCoordinate old = cp.getGeoCopy();
			UtmCoordinate geoPos = new UtmCoordinate(
					old.getEasting() - xDeviation.average,
					old.getNorthing() - yDeviation.average,
					old.getZoneLetter(),
					old.getZoneNumber());
			geoPos.setAltitude(old.getAltitude());
			ControlPoint mapping = new ControlPoint(cp.getLocalVector(), geoPos, false);
			mappings2.add(mapping);
		}

		// Passing false flags only exactly pure translations; their zero spread also passes the
		// tolerance check inside buildAxisTranslation, so those branches do not throw.
		int tAxes = detectAxisTranslations(mappings2, false);
		RealMatrix xyScalRot;
		// Axes that are a pure translation get a translation matrix, and the others get a one-axis
		// least-squares scale and offset. Only when neither axis qualifies are duplicates dropped
		// and a full affine fit with rotation done.
		if ((tAxes & X_AXIS_FLAG) != 0 && (tAxes & Y_AXIS_FLAG) != 0) {
			RealMatrix xTranslMat = buildAxisTranslation(mappings2, 0);
			RealMatrix yTranslMat = buildAxisTranslation(mappings2, 1);
			xyScalRot = xTranslMat.multiply(yTranslMat);
		} else if ((tAxes & X_AXIS_FLAG) != 0) {
			RealMatrix xTranslMat = buildAxisTranslation(mappings2, 0);
			RealMatrix yScalRotMat = buildAxisMatrix(mappings2, 1);
			xyScalRot = xTranslMat.multiply(yScalRotMat);
		} else if ((tAxes & Y_AXIS_FLAG) != 0) {
			RealMatrix xScalRotMat = buildAxisMatrix(mappings2, 0);
			RealMatrix yTranslMat = buildAxisTranslation(mappings2, 1);
			xyScalRot = xScalRotMat.multiply(yTranslMat);
		} else {
			List<ControlPoint> noDupl = removeDuplicates(mappings2);
			xyScalRot = buildAffineFromPoints(noDupl);
		}

		// A null from buildAffineFromPoints is turned into InvalidMatrixException, so fit reports
		// false.
		if (xyScalRot == null) {
			throw new InvalidMatrixException("could not create local to global coordinate mapping");
		}
		// preMultiply yields xyTrans times xyScalRot, so the average shift is applied last.
		result = xyScalRot.preMultiply(xyTrans);

		return result;
	}

	/**
	 * Keeps the first of each group of points whose local and global x and y are exactly equal; z
	 * and near-equal values are not considered. The pairwise scan is quadratic in the point count.
	 */
	private static List<ControlPoint> removeDuplicates(List<ControlPoint> mappings2) {
		List<ControlPoint> noDupl = new ArrayList<>();
		for (final ControlPoint cp : mappings2) {
			boolean skip = false;
			for (final ControlPoint existingCp : noDupl) {
				if (cp.globalCoords[0] == existingCp.globalCoords[0] &&
					cp.globalCoords[1] == existingCp.globalCoords[1] &&
					cp.localCoords[0] == existingCp.localCoords[0] &&
					cp.localCoords[1] == existingCp.localCoords[1]) {
					// a duplicate!
					skip = true;
					break;
				}
			}
			if (!skip) {
				noDupl.add(cp);
			}
		}
		return noDupl;
	}

	/**
	 * Least-squares fit of global = A * local over rows [x, y, 1]. Each global column is solved
	 * against the local matrix by QR, and the solution for column c becomes row c of the 3x3
	 * result; row 0 holds a, b and tx of gx = a*x + b*y + tx, and the all-ones column solves to
	 * about (0, 0, 1). Points that all lie on one line make the local matrix rank deficient, and
	 * the exception then yields null.
	 */
	private static RealMatrix buildAffineFromPoints(List<ControlPoint> p_mappings2) {
		RealMatrix result = null;
		int nRows = p_mappings2.size();
		final int nCols = 3;
		RealMatrix lMat = new Array2DRowRealMatrix(nRows, nCols);
		lMat.setColumnVector(2, new ArrayRealVector(nRows, 1d));
		RealMatrix gMat = lMat.copy();
		for (int i = 0; i < p_mappings2.size(); i++) {
			ControlPoint p = p_mappings2.get(i);
			for (int col = 0; col < 2; col++) {
				lMat.setEntry(i, col, p.localCoords[col]);
				gMat.setEntry(i, col, p.globalCoords[col]);
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("matrix with local points: " + lMat);
			LOG.debug("matrix with global points: " + gMat);
		}
		try {
			QRDecompositionImpl qrd = new QRDecompositionImpl(lMat);
			DecompositionSolver dsolv = qrd.getSolver();
			result = new Array2DRowRealMatrix(3, 3);
			for (int col = 0; col < 3; col++) {
				result.setRowVector(col, dsolv.solve(gMat.getColumnVector(col)));
			}
		} catch (InvalidMatrixException e) {
			String msg = "could not create local to global coordinate mapping: local " + lMat + " global " + gMat;
			LOG.error(msg, e);
			result = null;
		}
		if (result == null) {
			return null;
		}

		RealMatrix affine = toAffine2D(result);
		return affine;

	}

	/**
	 * Fits global = s * local + t on one axis by least squares over rows [local, 1], writing s on
	 * the diagonal and t in the translation column of an identity matrix. If all points share one
	 * local value on that axis, the system is singular and null is returned. Example: locals 0 and
	 * 10 with globals 5 and 25 give s = 2 and t = 5.
	 */
	private static RealMatrix buildAxisMatrix(List<ControlPoint> p_mappings, int axis) {
		RealMatrix result;
		int nRows = p_mappings.size();
		final int nCols = 2;
		RealMatrix lMat = new Array2DRowRealMatrix(nRows, nCols);
		lMat.setColumnVector(1, new ArrayRealVector(nRows, 1d));
		RealMatrix gMat = lMat.copy();
		for (int i = 0; i < p_mappings.size(); i++) {
			ControlPoint p = p_mappings.get(i);
			lMat.setEntry(i, 0, p.localCoords[axis]);
			gMat.setEntry(i, 0, p.globalCoords[axis]);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("matrix with local points: " + lMat);
			LOG.debug("matrix with global points: " + gMat);
		}
		try {
			QRDecompositionImpl qrd = new QRDecompositionImpl(lMat);
			DecompositionSolver dsolv = qrd.getSolver();
			result = createIdentityMatrix();
			RealVector solution = dsolv.solve(gMat.getColumnVector(0));
			result.setEntry(axis, axis, solution.getEntry(0));
			result.setEntry(axis, 3, solution.getEntry(1));
		} catch (InvalidMatrixException e) {
			String msg = "could not create local to global coordinate mapping: local " + lMat + " global " + gMat;
			LOG.error(msg, e);
			result = null;
		}
		return result;
	}

	/**
	 * Translation by the average offset on one axis. A spread outside isWithinTolerance raises a
	 * plain RuntimeException, which fit does not catch.
	 */
	private static RealMatrix buildAxisTranslation(List<ControlPoint> p_mappings, int axis) {
		TranslationStats stats = computeDeviation(p_mappings, axis);
		boolean insideTolerance = isWithinTolerance(stats, axis);
		if (!insideTolerance) {
			String msg = "Too much distortion in translation. avg = " + stats.average +
					" min. delta = " + stats.min + " max. delta = " + stats.max;
			throw new RuntimeException(msg);
		}
		RealMatrix result = createIdentityMatrix();
		result.setEntry(axis, 3, stats.average);
		return result;
	}

	/**
	 * Turns the 3x3 result of buildAffineFromPoints into a 4x4 homogeneous matrix. The 2x2 linear
	 * part goes to the top-left, the third column becomes the translation column, and z stays
	 * identity; a matrix rejected by CoordinateTransform.isAffineMatrix throws instead.
	 */
	private static RealMatrix toAffine2D(RealMatrix matrix) {
		Array2DRowRealMatrix affine = createIdentityMatrix();

		if (!CoordinateTransform.isAffineMatrix(matrix)) {
			throw new RuntimeException("Not affine 2D transform: " + matrix);
		}
		// now enforce a strictly affine transform

		matrix.copySubMatrix(0, 1, 0, 1, affine.getDataRef());
		affine.setEntry(0, 3, matrix.getEntry(0, 2));
		affine.setEntry(1, 3, matrix.getEntry(1, 2));

		return affine;
	}

	/**
	 * Offsets are global minus local on the given axis; offsets 2, 3 and 4 give average 3, min 2
	 * and max 4. An empty list would give NaN as the average, which fit prevents by requiring
	 * three points.
	 */
	private static TranslationStats computeDeviation(List<ControlPoint> p_mappings, int axis) {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		double sum = 0d;
		for (ControlPoint cp : p_mappings) {
			double delta = cp.globalCoords[axis] - cp.localCoords[axis];
			sum += delta;
			if (delta < min) {
				min = delta;
			}
			if (delta > max) {
				max = delta;
			}
		}
		double avg = sum / p_mappings.size();
		return new TranslationStats(avg, min, max);
	}


	/**
	 * Returns X_AXIS_FLAG and/or Y_AXIS_FLAG for axes whose offsets are identical or, with
	 * acceptNearlyLinear, within tolerance; 0 means neither axis.
	 */
	private static int detectAxisTranslations(List<ControlPoint> p_mappings, boolean acceptNearlyLinear) {

		int result = 0;

		TranslationStats xDeviation = computeDeviation(p_mappings, 0);
		TranslationStats yDeviation = computeDeviation(p_mappings, 1);

		boolean xAxisLinear = isPureTranslation(xDeviation);
		if (xAxisLinear || (acceptNearlyLinear && isWithinTolerance(xDeviation, 0))) {
			LOG.debug("x-axis: only translation");
			result = X_AXIS_FLAG;
		}

		boolean yAxisLinear = isPureTranslation(yDeviation);
		if (yAxisLinear || (acceptNearlyLinear && isWithinTolerance(yDeviation, 1))) {
			result |= Y_AXIS_FLAG;
			LOG.debug("y-axis: only translation");
		}

		return result;
	}


	/**
	 * Uses exact floating-point comparison, so any spread between the offsets, however small,
	 * makes this false.
	 */
	private static final boolean isPureTranslation(TranslationStats stats) {
		return stats.average == stats.min && stats.average == stats.max;
	}

	/**
	 * A zero spread always passes. For z, the spread must not exceed MAX_SCALE_DEVIATION times the
	 * average offset. For x and y, the larger distance of min or max from the average, as a share
	 * of the spread, must stay below MAX_TRANSLATION_DEVIATION.
	 */
	private static boolean isWithinTolerance(TranslationStats stats, int axis) {
		boolean insideTolerance = true;
		double d = stats.max - stats.min;
		if (d > 0d) {
			if (axis == 2) {
				// z axis
				if (!(d <= stats.average * MAX_SCALE_DEVIATION)) {
					insideTolerance = false;
				}
			} else {
				// x-y translation
				double devFactorMin = Math.abs((stats.min - stats.average) / d);
				double devFactorMax = Math.abs((stats.max - stats.average) / d);
				double devFactor = Math.max(devFactorMin, devFactorMax);
				if (!(devFactor < MAX_TRANSLATION_DEVIATION)) {
					insideTolerance = false;
				}
			}
		}
		return insideTolerance;
	}

	/**
	 * Average, smallest and largest offset (global minus local) of the control points on one axis.
	 */
	static final class TranslationStats {
		final double average;
		final double min;
		final double max;

		TranslationStats(double average, double min, double max) {
			this.average = average;
			this.min = min;
			this.max = max;
		}
	}
}
