package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.GeometryUtils;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * a node in the scene graph, representing a location (on a 2D plane)
 */
public class PointNode extends IPSNode<Line, IPSNode<?, ?>> {

	private List<PointNode> children2; // TODO: merge this into children/parent from super-class
	private double x, y;
	
	public PointNode(final int nodeId) {
		super(nodeId);
		this.children2 = new ArrayList<>();
	}
	public PointNode(final int nodeId, double x, double y) {
		this(nodeId);
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Copies the id, label, coordinates and a new list holding the same child nodes; the children
	 * themselves are shared, not copied.
	 */
	public PointNode(PointNode copy2) {
		super(copy2.getId());
		super.setLabel(copy2.getLabel());
		// A fresh list, so adding or removing children on the copy leaves the original's list
		// unchanged.
		children2 = new ArrayList<>(copy2.children2);
		x = copy2.x;
		y = copy2.y;
	}
	
	@Override
	public IPSNodeType getNodeType() {
		return IPSNodeType.POINT;
	}

	/**
	 * accesses the children of this child, see {@link #children2}
	 * 
	 * @return the child-nodes of this child
	 */
	public List<PointNode> getChildren2() {
		// Returns the live list, so callers that modify it change this node's children directly.
		return children2;
	}
	
	/**
	 * checks whether this node has any/at least one second-degree child; see {@link #children2}
	 * 
	 * @return whether at least one second-degree child node is attached. 
	 */
	public boolean hasChildren2() {
		return children2.size() > 0;
	}
	
	/**
	 * Appends without checking for duplicates; the same node can appear in the list more than
	 * once.
	 */
	public void addChildren(final List<PointNode> newChildren) {
		children2.addAll(newChildren);
	}
	
	/**
	 * adds a child node to this node, see {@link #children2}
	 * 
	 * @param theAddedOne one new second-degree child node
	 */
	public void addChild(final PointNode theAddedOne) {
		children2.add(theAddedOne);
	}
	
	/**
	 * set the second-degree children, see {@link #children2}
	 * 
	 * @param newChildren a list with the new second-level child nodes
	 */
	public void setChildren2(final Collection<PointNode> newChildren) { 
		// Clearing first means passing this node's own list would empty it before the copy.
		children2.clear();
		children2.addAll(newChildren);
	}
	
	/**
	 * removes a second-degree child node, see {@link #children2}
	 * 
	 * @param toBeRemoved the child node that is asked to be removed
	 */
	public void removeChild(final PointNode toBeRemoved) {
		// Only the first matching entry is removed; the assertion fires for a node that is absent,
		// and only when assertions are enabled.
		boolean success = children2.remove(toBeRemoved);
		assert success;
	}

	/**
	 * removes all second-level children of this node
	 */
	public void clearChildren2() {
		children2.clear();
	}

	public double getX() {
		return x;
	}
	public void setX(double x2) {
		this.x = x2;
	}

	public double getY() {
		return y;
	}
	public void setY(double y2) {
		this.y = y2;
	}

	public void setPosition(double x2, double y2) {
		this.x = x2;
		this.y = y2;
	}
	
	public Vector2D getPosition() {
		return new Vector2D(x, y);
	}

	public double distanceTo(PointNode otherPoint) {
		return GeometryUtils.distance(x, y, otherPoint.x, otherPoint.y);
	}
	
	/**
	 * The position is copied into a temporary vector, transformed in place, then written back.
	 */
	public void transform(final Matrix3x3 matrix) {
		final Vector2D transformed = getPosition();
		matrix.transformPoint(transformed);
		setPosition(transformed.x, transformed.y);
	}
	
	@Override
	protected List<Vector2D> collectPoints() {
		final List<Vector2D> points = new ArrayList<>();
		points.add(getPosition());
		return points;
	}

	public boolean samePositionAs(PointNode p) {
		// Exact floating-point comparison, so positions that differ only by rounding are not the
		// same.
		return p.x == this.x && p.y == this.y;
	}
	
	public boolean isAt(final Vector2D position) {
		return (position.x == x) && (position.y == y);
	}
	
	public String describe() {
		return "[" + getNodeId() + ": (" + x + ", " + y + ")]";
	}
}
