/*
 * Holds a path with its start and end vectors and a closed flag, and measures its length lazily by
 * adding WaypointRouter.weightedDistance between each pair of neighbouring local points. The first
 * getLength call computes the length and stores it.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;

import java.util.List;

public class PathMeasure {
	
	private final Path path;
	private final boolean closed;
	private final Vector3D start;
	private final Vector3D end;
	/**
	 * Stays null until the first getLength call.
	 */
	private Double length;
	
	PathMeasure(final Vector3D start, final Vector3D end, final Path path, final boolean closed) {
		this.start = start;
		this.end = end;
		this.path = path;
		this.closed = closed;
	}

	public Vector3D getStart() {
		return start;
	}
	
	public Vector3D getEnd() {
		return end;
	}
	
	public Path getPath() {
		return path;
	}
	
	public boolean isClosed() {
		return closed;
	}

	public double getLength() {
		if (length == null) {
			length = computeLength();
		}
		return length;
	}

	private Double computeLength() {
		double result = 0;
		
		List<PathPoint> points = path.getPoints();
		// Fewer than two points gives 0; three points give two segments, first to second and
		// second to third.
		if (points.size() > 1) {
			Vector3D last = points.get(0).getLocal();
			for (int i = 1; i < points.size(); i++) {
				Vector3D current = points.get(i).getLocal();
				result += WaypointRouter.weightedDistance(last, current);
				last = current;
			}
		}
		return result;
	}
	
}
