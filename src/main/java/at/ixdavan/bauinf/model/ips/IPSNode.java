package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.ConvexHulls;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * IPSNode represents any node in a tree-like structure where every element has a parent and may have n children and is
 * bound by these rules:
 * <ul>
 * <li> nodes on every level MUST be identified by an integer.
 * <li> nodes are addressed by {@link NodeId}-Objects always starting at the root node and appending more information on
 * every level.
 * </ul>
 */
public abstract class IPSNode<Parent extends IPSNode<?, ?>, Child extends IPSNode<?, ?>> {
	/** this nodes id that is mandatory */
	private Integer id; // mandatory

	/** this nodes parent */
	private Parent parent;

	/** this nodes label */
	private String label = "";

	/** list of child elements */
	private List<Child> children = new ArrayList<Child>();

	/**
	 * creates a new node only with an id number set
	 * @param id
	 */
	public IPSNode(int id) {
		// Ids are per level, not global; a negative id would clash with NodeId.INVALID_ID (-1),
		// which marks missing levels.
		assert id >= 0;
		this.id = id;
	}

	/**
	 * utility tests whether this node is of a certain node type
	 * @param types
	 * @return true only if the node's type is one of the given types, false otherwise
	 */
	public boolean isOfType(IPSNodeType... types) {
		return getNodeType().isAnyOf(types);
	}

	/**
	 * @return the node's type
	 */
	public abstract IPSNodeType getNodeType();

	/**
	 * resets this node's integer identifier
	 * @param id
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * getter for the id
	 * @return this node's id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * creates a {@link NodeId}-object pointing to this node starting from the top most region node
	 * @return a NodeId object for this node
	 */
	public NodeId getNodeId() {
		return new NodeId(this);
	}

	/**
	 * @param nodeId
	 * @return the child of this node with the given id or null
	 */
	public Child getChildById(int nodeId) {
		for (Child child : this.children) {
			if (child.getId().intValue() == nodeId)
				return child;
		}
		return null;
	}

	/**
	 * returns a shallow copy of all children
	 * @return
	 */
	public List<Child> getChildren() {
		return new ArrayList<Child>(this.children);
	}

	/**
	 * getter that tells whether or not this node has any children.
	 * @return true if it has children elements, false otherwise
	 */
	public boolean hasChildren() {
		return !this.children.isEmpty();
	}

	/**
	 * collects all children of a given type down the tree
	 * 
	 * @param type
	 * @return
	 */
	public <T extends IPSNode<?, ?>> List<T> findDescendantsOfType(final IPSNodeType type, Class<T> returnType) {
		List<T> nodes = new ArrayList<T>();
		// Prunes the walk: if the requested type is not below this node's type, no descendant can
		// match, so the list stays empty.
		if (type.isBelow(getNodeType())) {
			for (Child child : this.children) {
				// Recursion stops at the first match on each branch, so a matching node's own
				// descendants are never searched.
				if (child.getNodeType() == type)
					nodes.add(returnType.cast(child));
				else
					nodes.addAll(child.findDescendantsOfType(type, returnType));
			}
		}
		return nodes;
	}

	/**
	 * searches for the first common ancestor of this node and the other node
	 * @param other
	 * @return either the first common ancestor node of this and the other or null if this and the other node do not have
	 *         a common ancestor
	 */
	public IPSNode<?, ?> findCommonNode(IPSNode<?, ?> other) {
		// A null prefix means the root ids differ; even a shared prefix can still name different
		// trees, so both sides are resolved and compared by identity.
		final NodeId commonId = getNodeId().commonPrefix(other.getNodeId());
		if (commonId == null) {
			return null;
		} else {
			final IPSNode<?, ?> theirResult = commonId.resolve(other);
			final IPSNode<?, ?> myResult = commonId.resolve(this);
			if (myResult == theirResult)
				return myResult;
			return null;
		}
	}

	/**
	 * @param other
	 * @return true if this node is the child (of any level) of the other node.
	 */
	public boolean hasAncestor(IPSNode<?, ?> other) {
		// Holds for any ancestor level; it also holds when other is this node, since the common
		// node is then this node itself.
		return findCommonNode(other) == other;
	}

	/**
	 * method that adds a child node to this node. adding a child sets the reference to this child's parent automatically
	 * and it also uses that child's id to ensure it has been initialized properly.
	 * @param child
	 */
	public void addChild(Child child) {
		// check that no child with that id has been added yet
		if (getChildById(child.getId()) != null)
			throw new IllegalArgumentException("element does not contain unique ID: " + child);

		// The parent is only set after the uniqueness check passes, so a rejected child keeps its
		// old parent.
		this.children.add(child);
		((IPSNode)child).parent = this;
	}

	/**
	 * replaces all old children with the set of children contained in the list of children
	 * @param children
	 */
	public void setChildren(Collection<Child> children) {
		// reset all children
		clearChildren();

		// set all new children
		for (Child child : children) {
			// A duplicate id in the collection throws partway through, leaving the old children
			// cleared and only the earlier new ones added.
			addChild(child);
		}
	}

	/**
	 * @return the next number that has not yet been assigned to any of this nodes children
	 */
	public int findFreeId() {
		final Set<Integer> ids = new TreeSet<Integer>();
		for (final Child child : getChildren()) {
			ids.add(child.getId());
		}
		// Returns the smallest unused id, filling gaps: ids {0,1,3} give 2.
		int id = 0;
		while (ids.contains(id))
			id++;
		return id;
	}

	/**
	 * removes and resets all children
	 */
	public void clearChildren() {
		for (Child child : this.children) {
			((IPSNode<?, ?>)child).parent = null;
		}
		this.children.clear();
	}

	/**
	 * method that removes a child based on its object identity
	 * @param child
	 */
	public void removeChild(Child child) {
		for (int i = 0; i < this.children.size(); i++) {
			if (this.children.get(i) == child) {
				((IPSNode<?, ?>)child).parent = null;
				this.children.remove(i);
				break;
			}
		}
	}

	/**
	 * getter to retrieve this node's parent
	 * @return this node's parent
	 */
	@SuppressWarnings("unchecked")
	public Parent getParent() {
		return this.parent;
	}

	/**
	 * searches up the tree hierarchy to eventually find an ancestor of the requested type
	 * @param type
	 * @return null or the first ancestor node of type "type"
	 */
	public IPSNode<?, ?> findAncestorOfType(IPSNodeType type) {
		IPSNode<?, ?> node = this;
		// Returns null when no ancestor matches, because the loop only ends on a match or after
		// stepping past the root.
		while ((node = node.getParent()) != null) {
			if (node.isOfType(type))
				break;
		}
		return node;
	}

	/**
	 * @return returns a user defined name or label for this node
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * allows for setting a user defined name or label
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * creates a Polygon2D object calculated from children points down the tree hierarchy.
	 * @return
	 */
	public Polygon2D getShape() {
		final List<Vector2D> points = collectPoints();
		return new Polygon2D(points);
	}

	/**
	 * collects all children's points of a node in a list
	 * @return
	 */
	protected List<Vector2D> collectPoints() {
		List<Vector2D> collector = null;
		for (Child child : this.children) {
			if (collector == null) {
				// The first child's list is used as the collector and extended, so collectPoints
				// must return a fresh list each time.
				collector = child.collectPoints();
			} else {
				collector.addAll(child.collectPoints());
			}
		}
		if (collector == null)
			collector = new ArrayList<Vector2D>();
		else if (this.children.size() > 1) {
			collector = ConvexHulls.computeConvexHull(collector);
		}
		return collector;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			assert o == null || o.getClass() == getClass();
			return false;
		}
		final IPSNode<?, ?> other = (IPSNode<?, ?>)o;

		// Id and type alone decide equality only when both nodes are roots; once either has a
		// parent, only the same instance is equal.
		boolean equal = this.id.equals(other.getId()) && isOfType(other.getNodeType());
		if (equal && (this.getParent() != null || other.getParent() != null)) {
			// only one instance can be the root node
			equal = equal && this == other;
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// Uses the parent's hash recursively, so it changes when a node is re-parented; do not
		// mutate nodes held in hash sets.
		return (this.parent != null ? this.parent.hashCode() : 0) + id.hashCode();
	}

	@Override
	public String toString() {
		return getNodeType() + " id=" + getNodeId() + " label='" + getLabel() + "'";
	}

}
