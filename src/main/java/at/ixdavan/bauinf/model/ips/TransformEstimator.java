/*
 * Contract for fitting a local-to-global homogeneous 4x4 matrix and its inverse from control
 * points.
 */
package at.ixdavan.bauinf.model.ips;

import java.util.List;

import org.apache.commons.math.linear.RealMatrix;

public interface TransformEstimator {

	public RealMatrix getMatrix();

	/**
	 * CoordinateTransform calls reset first, then reads both matrices only if this returns true.
	 */
	public abstract boolean fit(List<ControlPoint> controlPoints);

	public abstract RealMatrix getInverseMatrix();

	public abstract void reset();

}
