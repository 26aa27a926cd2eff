package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.Vector2D;

public class OutlineSegment {
	private boolean visible = false;
	Vector2D start;
	Vector2D end;

	public OutlineSegment(Vector2D start, Vector2D end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * set the visibility tag of this OutlineSegment-Object
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return true if this segment has been declared as visible, false otherwise
	 */
	public boolean isVisible() {
		return visible;
	}

	public Vector2D getStart() {
		return start;
	}

	public Vector2D getEnd() {
		return end;
	}

	public boolean isSameAs(OutlineSegment other) {
		// Segments match in either direction: [a-b] is the same as [b-a].
		return this.start.equals(other.start) ? this.end.equals(other.end) : this.start.equals(other.end)
				&& this.end.equals(other.start);
	}

	public String toString() {
		return "[" + this.start + " - " + this.end + "]";
	}
}
