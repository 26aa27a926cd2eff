package at.ixdavan.bauinf.model.ips;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * this class can be used to identify nodes deep in the tree hierarchy without provoking unexpended reference loops.
 * string format is w.x.y.z or other representations of identifiers.
 */
public class NodeId {
	public static final int INVALID_ID = -1;

	/** regex pattern for the individual levels */
	private static final Pattern[] LEVEL_PATTERNS = new Pattern[6];
	static {
		for (int i = 0; i < LEVEL_PATTERNS.length; i++) {
			// Pattern i matches exactly i+1 dot-separated numbers, that is, an id at the level
			// with ordinal i.
			LEVEL_PATTERNS[i] = Pattern.compile("(\\d+\\.){" + i + "}(\\d+$){1}");
		}
	}

	/** regex pattern for valid NodeId String */
	public static final Pattern VALID_PATTERN = Pattern
			.compile("(\\d+\\.){0," + (IPSNodeType.values().length - 1) + "}(\\d+$){1}");

	/** the path leading to this node starting from the root node */
	private int[] path;

	/**
	 * utility that tells whether or not the given string contains a valid NodeId
	 * 
	 * @param toVerify
	 * @return true only if the given string is valid
	 */
	public static boolean isValid(String toVerify) {
		return VALID_PATTERN.matcher(toVerify).matches();
	}

	public static boolean matchesLevel(String nodeString, IPSNodeType level) {
		// Level ordinals must stay below 6, the size of LEVEL_PATTERNS.
		return LEVEL_PATTERNS[level.ordinal()].matcher(nodeString).matches();
	}

	/**
	 * 
	 * @param string
	 * @throws NumberFormatException
	 */
	public NodeId(String string) {
		this.path = parse(string);
	}

	public NodeId(IPSNodeType level) {
		path = new int[level.ordinal() + 1];
		Arrays.fill(path, INVALID_ID);
	}

	/**
	 * creates a new NodeId for a given node and determines its path according to the level; levels above the top most
	 * ancestor are marked as invalid.
	 * @param node
	 */
	public NodeId(IPSNode<?, ?> node) {
		this(node.getNodeType());
		IPSNode<?, ?> desc = node;

		// Filled from the deepest level upward; levels above a detached subtree's root stay at
		// INVALID_ID.
		for (int i = path.length - 1; i >= 0; i--) {
			if (desc != null) {
				path[i] = desc.getId();
				desc = desc.getParent();
			} else {
				path[i] = INVALID_ID;
			}
		}
	}

	private NodeId() {
	}

	/**
	 * resolves the node this node id is referring to. slow operation since it has to start from the root node
	 * 
	 * @param source
	 * @return the node referred to or null
	 */
	@SuppressWarnings("unchecked")
	public IPSNode<?, ?> resolve(IPSNode<?, ?> source) {
		IPSNode<?, ?> next = source;

		// find root node
		while (next.getParent() != null)
			next = next.getParent();

		// A NodeId made from a detached node starts with -1 and never matches a root, so resolve
		// returns null.
		if (next.getId() != path[0]) {
			next = null;
		} else {
			for (int i = 1; i < this.path.length; i++) {
				if (next != null) {
					next = ((IPSNode)next).getChildById(this.path[i]);
				}
			}
		}
		return next;
	}

	/**
	 * calls resolve and returns the resulting object as a {@link PointNode} object.
	 * @see {@link #resolve(IPSNode)}
	 * @param source
	 * @return either the node or null; a {@link ClassCastException} will occur if this node id is not referring to a
	 *         point_node.
	 */
	public PointNode resolveNode(IPSNode<?, ?> source) {
		return (PointNode)resolve(source);
	}

	/**
	 * calls resolve and returns the resulting object as a {@link Line} object.
	 * @see {@link #resolve(IPSNode)}
	 * @param source
	 * @return either the node or null; a {@link ClassCastException} will occur if this node id is not referring to a
	 *         line_node.
	 */
	public Line resolveLine(IPSNode<?, ?> source) {
		return (Line)resolve(source);
	}

	/**
	 * 
	 * @param level
	 * @return true if the nodeId has an element on the level indicated
	 */
	public boolean hasLevel(IPSNodeType level) {
		return this.path.length > level.ordinal();
	}

	/**
	 * 
	 * @param level
	 * @return the index on this level
	 */
	public int getIndex(IPSNodeType level) {
		return this.path[level.ordinal()];
	}

	/**
	 * creates a copy of this NodeId truncated to contain ids only up until the given level
	 * @param level
	 * @return
	 */
	public NodeId truncate(IPSNodeType level) {
		assert this.path.length - 1 > level.ordinal();
		NodeId truncated = new NodeId(level);
		System.arraycopy(this.path, 0, truncated.path, 0, truncated.path.length);
		return truncated;
	}

	/**
	 * find a common prefix sequence and returns a NodeId from it shared only by these two NodeIds.
	 * @param other
	 * @return null if this and other NodeIds do not interconnect, never null if both node id paths are relative to the
	 *         root node.
	 */
	public NodeId commonPrefix(NodeId other) {
		NodeId prefix = null;
		int maxIndex = Math.min(this.path.length, other.path.length);
		int common = 0;
		// Stops at the first differing level: 1.2.3 and 1.4.3 share only "1".
		for (int i = 0; common == i && i < maxIndex; i++) {
			if (this.path[i] == other.path[i])
				common++;
		}
		if (common > 0) {
			// at least the root node is common
			prefix = new NodeId();
			prefix.path = new int[common];
			System.arraycopy(this.path, 0, prefix.path, 0, prefix.path.length);
		}
		return prefix;
	}

	/**
	 * tests if this NodeId is longer than the other NodeId and starts with its values.
	 * @param other
	 * @return true if the other NodeId is a proper prefix of this one
	 */
	public boolean startsWith(NodeId other) {
		boolean result = this.path.length > other.path.length;
		for (int i = 0; result && i < other.path.length; i++) {
			if (result && other.path[i] == this.path[i])
				result = true;
			else
				result = false;
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals = false;
		if (obj instanceof NodeId) {
			NodeId other = (NodeId)obj;
			equals = other.path.length == this.path.length;
			for (int i = 0; equals && i < this.path.length; i++) {
				if (equals && other.path[i] == this.path[i])
					equals = true;
				else
					equals = false;
			}
		}
		return equals;
	}

	@Override
	public int hashCode() {
		int value = 0;
		for (int i = 0; i < this.path.length; i++) {
			// Level 0 adds nothing, so NodeIds that differ only in the root id hash the same.
			// Equality is still exact.
			value += this.path[i] * 10 * i;
		}
		return value;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();

		for (int i = 0; i < this.path.length; i++) {
			if (path[i] == -1)
				builder.append("<invalid>");
			else
				builder.append(this.path[i]);
			builder.append('.');
		}
		// Removes the trailing dot; an empty path would throw here.
		builder.deleteCharAt(builder.length() - 1);

		return builder.toString();
	}

	/**
	 * parses a given string value for integers separated by a dot.
	 * 
	 * @param string
	 * @return an array of numbers parsed from string
	 * @throws NumberFormatException if the string could not be parsed
	 */
	private int[] parse(String string) {
		// An empty string splits into one empty part, so parseInt throws before the else branch is
		// reached.
		final String parts[] = string.split("\\.");
		int ids[];
		if (parts.length > 0) {
			ids = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				int id = Integer.parseInt(part);
				if (id < 0) {
					throw new NumberFormatException("could not parse NodeId '" + string
							+ "', contains negative numbers");
				}
				ids[i] = id;
			}
		} else {
			throw new NumberFormatException("could not parse NodeId: '" + string + "'");
		}
		return ids;
	}

}
