/*
 * Building node that sits under a RegionNode, holds Floor children and keeps connections between
 * areas.
 */
package at.ixdavan.bauinf.model.ips;

public class Building extends ConnectedNode<RegionNode, Floor> {

    @Override
    public IPSNodeType getNodeType() {
        return IPSNodeType.BUILDING;
    }

    public Building(int nodeId) {
        super(nodeId);
    }
}
