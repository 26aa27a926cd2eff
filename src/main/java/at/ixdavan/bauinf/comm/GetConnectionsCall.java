/*
 * Manager call that returns the running loop service's set of connected peers, or a new empty set
 * when no loop runs. If the call throws, execute returns null instead.
 */
package at.ixdavan.bauinf.comm;

import java.util.HashSet;
import java.util.Set;

class GetConnectionsCall extends ManagerCall
{
	final ThreadedConnectionManager owner;
	
	GetConnectionsCall(ThreadedConnectionManager manager)
	{
		super(manager);
		owner = manager;
	}

	@Override
	protected Object invokeOn(ConnectionService connection, Object[] args)
	{
		return getConnectionsOn(connection, args);
	}

	@Override
	protected Object invokeLocal(Object[] args)
	{
		return getConnectionsLocal(args);
	}
	
	protected Set<PeerAddress> getConnectionsOn(
		ConnectionService connection, Object... args)
	{
		return connection.getConnections();
	}
	
	/**
	 * Returns a fresh set on each call, so callers may modify it without touching shared state.
	 */
	protected Set<PeerAddress> getConnectionsLocal(Object... args)
	{
		return new HashSet<PeerAddress>();
	}
}
