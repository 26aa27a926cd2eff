/*
 * Keeps a node's list of Connections, each grouping the line pairs that join one particular pair
 * of areas. Pairs are added into the matching group or into a new one, looked up by their two
 * lines, and removed by their two lines, with emptied groups dropped.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.model.ips.Connection.LinePair;
import at.ixdavan.bauinf.model.ips.Connection.LinePair.PairType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ConnectedNode<Parent extends IPSNode<?, ?>, Child extends IPSNode<?, ?>> extends IPSNode<Parent, Child> {

    /**
     * Exposed directly by getConnections, so callers see and can change the live list.
     */
    private List<Connection> connections = new ArrayList<Connection>();

    public ConnectedNode(int nodeId) {
        super(nodeId);
    }

    public List<Connection> getConnections() {
        return connections;
    }

    /**
     * Areas are compared in either order, so a pair between A and B joins a connection already
     * holding B–A pairs.
     */
    public void addConnectionPair(Line line1, Line line2, PairType type) {
        for (Connection c : connections) {
            if (c.connects(line1.getParent(), line2.getParent())) {
                c.addPair(line1, line2, type);
                return;
            }
        }

        // no fitting connection found
        Connection connection = new Connection();
        connection.addPair(line1, line2, type);
        connections.add(connection);
    }

    public Connection findConnection(Line line1, Line line2) {
        Connection result = null;

        for (Connection c : connections) {
            if (c.findPair(line1, line2) != null) {
                result = c;
                break;
            }
        }

        return result;
    }

    public void removePairs(Line line1, Line line2) {
        // Walks backwards so removing index i does not shift connections still to be visited.
        for (int i = connections.size()-1; i >= 0; i--) {
            Connection c = connections.get(i);
            for (Iterator<LinePair> iterator = c.iterator(); iterator.hasNext(); ) {
                LinePair pair = iterator.next();
                if (pair.connectsLines(line1, line2))
                    iterator.remove();
            }

            if (c.size() <= 0)
                connections.remove(i);
        }
    }

    /**
     * Appends as given without merging into existing connections for the same two areas.
     */
    public void addConnections(List<Connection> connections) {
        this.connections.addAll(connections);
    }
}
