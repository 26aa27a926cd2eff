package at.ixdavan.bauinf.model.ips;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a Line according to a node structure of a given problem. it holds references to the two
 * boundary nodes delimiting the line and to all lines linked to this line in a list.
 * 
 * For every linked line the exact point of intersection of the two lines can be looked up as a {@link Connection}
 * object.
 */
public class Line extends IPSNode<Area, PointNode> {
	/** id of the line's start point */
	private Integer startId;
	/** id of the line's end point */
	private Integer endId;
	/** the stored length of the line */
	private double length = Double.NaN;
	/** all lines crossing this line should be linked to this one */
	private List<Line> linkedLines = new ArrayList<Line>();

	public Line(int id) {
		super(id);
	}

	/**
	 * copies the given line to create a new line
	 * @param other
	 */
	public Line(Line other) {
		// Linked lines are copied by reference, while the start and end points are moved under
		// this copy, since setNodes resets their parent.
		super(other.getId());
		setLabel(other.getLabel());
		setNodes(other.getStartNode(), other.getEndNode());
		this.length = other.length;
		this.linkedLines = new ArrayList<Line>(other.linkedLines);
	}

	@Override
	public IPSNodeType getNodeType() {
		return IPSNodeType.LINE;
	}

	public Line getNext() {
		// Needs a parent Area; a detached line throws a NullPointerException.
		return getParent().getNextLine(this);
	}

	public Line getPrevious() {
		return getParent().getPreviousLine(this);
	}

	/**
	 * adds the given line to this line's linked line list
	 * @param line
	 */
	public void addLinkedLine(Line line) {
		linkedLines.add(line);
	}

	/**
	 * removes a given line from the list of linked lines
	 * @param line
	 * @return true if the line was linked and has been removed
	 */
	public boolean removeLinkedLine(Line line) {
		boolean removed = false;
		for (int i = 0; i < linkedLines.size(); i++) {
			if (linkedLines.get(i) == line) {
				linkedLines.remove(i);
				removed = true;
				break;
			}
		}
		return removed;
	}

	/**
	 * utility that tells whether or not any {@link Line} is linked to this line.
	 * @return
	 */
	public boolean hasLinkedLines() {
		return !linkedLines.isEmpty();
	}

	/**
	 * getter for list of linked lines
	 * @return list of all linked lines
	 */
	public List<Line> getLinkedLines() {
		return new ArrayList<Line>(linkedLines);
	}

	/**
	 * 
	 * finds the connecting point of this line and the crossing line if there is one
	 * @param crossingLine
	 * @return the connecting point or null if they are not crossing each other
	 */
	public Connection getConnection(Line crossingLine) {
		Connection connection = null;
		for (Line line : this.linkedLines) {
			if (line == crossingLine) {
				// Assumes the common ancestor of two linked lines is a ConnectedNode; any other
				// type throws ClassCastException.
				ConnectedNode node = (ConnectedNode)crossingLine.findCommonNode(this);
				connection = node.findConnection(crossingLine, this);
				break;
			}
		}
		return connection;
	}

	/**
	 * returns the length of this line
	 * @return
	 */
	public double getLength() {
		return this.length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	/**
	 * getter for the start node of this element
	 * @return the start node
	 */
	public final PointNode getStartNode() {
		// Before setNodes runs, startId is null and unboxing it throws a NullPointerException.
		return getChildById(this.startId);
	}

	/**
	 * getter for the end node
	 * @return the endNode
	 */
	public final PointNode getEndNode() {
		return getChildById(this.endId);
	}

	/**
	 * creates a new line segment using this line's boundary points
	 * @return a new line object
	 */
	public final at.ixdavan.bauinf.i14y.Line getSegment() {
		return at.ixdavan.bauinf.i14y.LineSegments.fromPoints(getStartNode().getPosition(), getEndNode().getPosition());
	}

	public void setNodes(PointNode startNode, PointNode endNode) {
		this.startId = startNode.getId();
		this.endId = endNode.getId();

		// adding a child sets the reference to this child's parent automatically
		clearChildren();
		// A start and end point with the same id make the second addChild throw
		// IllegalArgumentException.
		addChild(startNode);
		addChild(endNode);
	}

	public double getDistance() {
		return getStartNode().distanceTo(getEndNode());
	}

	/**
	 * Compares the two ways of pairing endpoints: true when start-start plus end-end is not longer
	 * than start-end plus end-start.
	 */
	public boolean isCrossedBy(Line o) {
		final PointNode oa = o.getStartNode();
		final PointNode ob = o.getEndNode();
		final PointNode a = getStartNode();
		final PointNode b = getEndNode();
		final double addAO = a.distanceTo(oa) + b.distanceTo(ob);
		final double addBO = a.distanceTo(ob) + b.distanceTo(oa);
		return addAO <= addBO;
	}

	/**
	 * @param line
	 * @return true if this line is connected with the given line by having the same startNode and endNode
	 */
	public boolean hasSameEndpoints(Line line) {
		// Endpoint order does not matter: either the same order or the reversed order counts as a
		// match.
		if (getStartNode().samePositionAs(line.getStartNode()))
			return getEndNode().samePositionAs(line.getEndNode());
		else
			return getStartNode().samePositionAs(line.getEndNode()) && getEndNode().samePositionAs(line.getStartNode());
	}

	/**
	 * utility that creates a string describing this line as [id: start - end]
	 * @return
	 */
	public String describe() {
		return "[" + getNodeId() + ": " + getStartNode().describe() + " - " + getEndNode().describe() + "]";
	}
}
