/*
 * Collects the areas of one named group, keeping a running bounding box over their shapes and,
 * separately, one two-point polygon for each line connected to each area. addAreas runs every area
 * through addArea and then computeCorners, which fixes the corners and centre from the box. If
 * computeCorners has not run, the corner getters build and cache the same values lazily. Both
 * kinds of polygon are made with the fixed scale of 100.
 */
package com.beltavio.android.backend.plan;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.utils.ContentPolygon;

import java.util.ArrayList;
import java.util.List;

public class AreaBounds {

	/**
	 * The box starts inverted so the first shape's extents replace these values; with no area
	 * added, the corners keep them.
	 */
	private float minX = Float.MAX_VALUE;
	private float minY = Float.MAX_VALUE;
	private float maxX = -Float.MAX_VALUE;
	private float maxY = -Float.MAX_VALUE;
	private Vector2D bottomLeft = null;
	private Vector2D topLeft = null;
	private Vector2D topRight = null;
	private Vector2D bottomRight = null;
	private Vector2D center = null;
	public double getScale() {
		return scale;
	}

	public String getName() {
		return name;
	}
	private final double scale = 100;

	private ContentPolygon shape = null;
	private ContentPolygon polygon = null;
	private List<ContentPolygon> polygons = new ArrayList<ContentPolygon>();
	private volatile List<ContentPolygon> shapes = new ArrayList<ContentPolygon>();
	private String name = "";

	public AreaBounds(String name) {
		shapes =new ArrayList<ContentPolygon>();
		this.name = name;
	}

	public void addArea(Area area) {
		addArea(area, null);
	}

	private void addArea(Area area, List<AreaBounds> listener) {
		List<Line> connectedLines = area.getConnectedLines();
		List<Vector2D> areaNodes = new ArrayList<Vector2D>();
		for (Line line : connectedLines) {
			// The node list is cleared for each line, so every polygon is built from exactly that
			// line's start and end node.
			areaNodes.clear();
			Vector2D start = line.getStartNode().getPosition();
			Vector2D end = line.getEndNode().getPosition();
			areaNodes.add(start);
			areaNodes.add(end);
			polygon = new ContentPolygon(new Polygon2D(areaNodes), scale);
			polygons.add(polygon);
		}

		shape = new ContentPolygon(area.getPolygon(), scale);
		// The box grows with every shape, for example shapes spanning x 0..5 and 3..9 give minX 0
		// and maxX 9.
		minX = Math.min(shape.getMinX(), minX);
		minY = Math.min(shape.getMinY(), minY);
		maxX = Math.max(shape.getMaxX(), maxX);
		maxY = Math.max(shape.getMaxY(), maxY);
		shapes.add(shape);
		// The list gets this object once per area, so an AreaBounds with three areas is added
		// three times.
		if (listener != null)
			listener.add(this);
	}

	public void computeCorners() {
		bottomLeft = new Vector2D(minX, minY);
		topLeft = new Vector2D(minX, maxY);
		topRight = new Vector2D(maxX, maxY);
		bottomRight = new Vector2D(maxX, minY);
		// The centre is topRight plus half of (bottomLeft - topRight), the midpoint; corners (0,0)
		// and (10,4) give (5,2).
		center = topRight.plus(bottomLeft.minus(topRight).scale(0.5));
	}

	public void addAreas(List<Area> areas) {
		addAreas(areas, null);
	}

	public void addAreas(List<Area> areas, List<AreaBounds> listener) {
		if (areas != null) {
			for (Area a : areas) {
				addArea(a, listener);
			}
			// A null list leaves the corners unset, so the getters build them lazily later.
			computeCorners();
		}
	}

	public List<ContentPolygon> getShapes() {
		return shapes;
	}

	public List<ContentPolygon> getPolygons() {
		return polygons;
	}

	public Vector2D getCenter() {
		// Once cached, a corner or the centre is never recomputed, so areas added later through
		// addArea leave these values unchanged until computeCorners runs again.
		if (center != null) {
			return center;
		} else {
			center = getTopRight().plus(
					getBottomLeft().minus(getTopRight()).scale(0.5));
		}
		return center;
	}

	public Vector2D getBottomRight() {
		if (bottomRight != null) {
			return bottomRight;
		} else {
			bottomRight = new Vector2D(maxX, minY);
		}
		return bottomRight;
	}

	public Vector2D getTopRight() {
		if (topRight != null) {
			return topRight;
		} else {
			topRight = new Vector2D(maxX, maxY);
		}
		return topRight;
	}

	public Vector2D getTopLeft() {
		if (topLeft != null) {
			return topLeft;
		} else {
			topLeft = new Vector2D(minX, maxY);
		}
		return topLeft;
	}

	public Vector2D getBottomLeft() {

		if (bottomLeft != null) {
			return bottomLeft;
		} else {
			bottomLeft = new Vector2D(minX, minY);
		}
		return bottomLeft;
	}

}
