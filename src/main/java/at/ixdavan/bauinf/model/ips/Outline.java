package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class Outline {
	private double area = Double.NaN;
	private List<OutlineSegment> segments = new ArrayList<OutlineSegment>();

	/**
	 * sets the stored area of this outline and needs to be called manually if the outline changes in shape
	 * @param area
	 */
	public void setArea(double area) {
		assert !Double.isNaN(area);
		this.area = area;
	}

	/**
	 * returns the internally cached area value
	 * @return cached area
	 */
	public double getArea() {
		return this.area;
	}

	/**
	 * sets the segments of this outline
	 * @param segments
	 */
	public void setSegments(List<OutlineSegment> segments) {
		// The list is kept by reference; later changes by the caller change this outline.
		assert segments != null && segments.size() >= 0;
		this.segments = segments;
	}

	public List<OutlineSegment> getSegments() {
		return this.segments;
	}

	/**
	 * returns a list of visible segments (isVisible-tag is set to true) of this Outline-object
	 * @return list of visible outlines
	 */
	public List<OutlineSegment> getVisibleSegments() {
		List<OutlineSegment> visibles = new ArrayList<OutlineSegment>();
		for (OutlineSegment seg : this.segments) {
			if (seg.isVisible())
				visibles.add(seg);
		}
		return visibles;
	}

	public Polygon2D getShape() {
		return new Polygon2D(getVertices());
	}

	private List<Vector2D> getVertices() {
		final List<Vector2D> vertices = new ArrayList<Vector2D>(this.segments.size() * 2);
		for (int i = 0; i < this.segments.size(); i++) {
			// Only segment starts are used, so the polygon assumes each segment ends where the
			// next one begins.
			vertices.add(segments.get(i).getStart());
		}
		return vertices;
	}

	/**
	 * passes the start and end point of every segment to the given matrix
	 * 
	 * @param matrix
	 *            the matrix applied to the points
	 */
	public void addPointsTo(Matrix3x3 matrix) {
		for (OutlineSegment segment : this.segments) {
			// The segment's points are passed in and nothing is stored back, so any change must
			// happen inside the vectors themselves.
			matrix.transformPoint(segment.start);
			matrix.transformPoint(segment.end);
		}
	}

	@Override
	public String toString() {
		StringBuilder outlineStr = new StringBuilder("outline: (");
		for (int i = 0; i < this.segments.size(); i++) {
			outlineStr.append(this.segments.get(i));
			outlineStr.append(", ");
		}
		return outlineStr.append(')').toString();
	}

}
