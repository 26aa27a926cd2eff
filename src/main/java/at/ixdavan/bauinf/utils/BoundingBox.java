/*
 * Axis-aligned box given by a min and a max corner, with tests for whether another box or a point
 * lies inside it and whether two boxes overlap; all bounds are inclusive.
 */
package at.ixdavan.bauinf.utils;

public class BoundingBox {
	private Vector3D min = new Vector3D();
	private Vector3D max = new Vector3D();

	/**
	 * Spans the whole double range, so contains and intersects hold for any box with finite
	 * coordinates.
	 */
	public final static BoundingBox UNIVERSE;
	static {
		final Vector3D min = new Vector3D(-Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE);
		final Vector3D max = new Vector3D(Double.MAX_VALUE,Double.MAX_VALUE,Double.MAX_VALUE);
		UNIVERSE = new BoundingBox(min, max);
	}

	public BoundingBox() {
		min = new Vector3D();
		max = new Vector3D();
	}

	public BoundingBox(Vector3D min, Vector3D max) {
		this.min = min;
		this.max = max;
	}

	public boolean contains(BoundingBox box) {
		return (box.max.x <= max.x) && (box.max.y <= max.y) && (box.max.z <= max.z) &&
				(box.min.x >= min.x) && (box.min.y >= min.y) && (box.min.z >= min.z);
	}

	public boolean containsPoint(double x, double y, double z) {
		return (x <= max.x) && (x >= min.x) && (y <= max.y) && (y >= min.y) &&(z <= max.z) && (z >= min.z);
	}

	/**
	 * Boxes that only touch, e.g. one with max.x 1 and another with min.x 1, still count as
	 * intersecting.
	 */
	public boolean intersects(BoundingBox box) {
		return (box.max.x >= min.x) && (box.max.y >= min.y) && (box.max.z >= min.z) &&
				(box.min.x <= max.x) && (box.min.y <= max.y) && (box.min.z <= max.z);
	}

	public Vector3D getMin() {
		return min;
	}

	public void setMin(Vector3D min) {
		this.min = min;
	}

	public Vector3D getMax() {
		return max;
	}

	public void setMax(Vector3D max) {
		this.max = max;
	}
}
