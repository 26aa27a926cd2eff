package at.ixdavan.bauinf.model.ips;

import java.util.List;

/**
 * if a certain class holds references to one or more nodes of type Node but does not have specific a .getNode()-method.
 */
public interface NodeIdHolder {
	/**
	 * Lets holders expose node references as NodeIds instead of as nodes.
	 */
	public List<NodeId> getNodeIds();
}
