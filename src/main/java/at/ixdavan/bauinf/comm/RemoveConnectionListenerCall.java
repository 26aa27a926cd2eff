/*
 * Removes a connection status listener through the manager call mechanism. With a running loop, it
 * is taken off the loop's service and out of the owner's collection. Otherwise it is removed only
 * from the collection.
 */
package at.ixdavan.bauinf.comm;

class RemoveConnectionListenerCall extends ManagerCall
{
	final ThreadedConnectionManager owner;
	
	RemoveConnectionListenerCall(ThreadedConnectionManager manager)
	{
		super(manager);
		owner = manager;
	}

	@Override
	protected Object invokeOn(ConnectionService connection, Object[] args)
	{
		return removeAndNotify(connection, args);
	}

	@Override
	protected Object invokeLocal(Object[] args)
	{
		return removeFromList(args);
	}
	
	/**
	 * Ignores the service's result and returns whether the owner's collection held the listener.
	 */
	protected Boolean removeAndNotify(ConnectionService connection, Object... args)
	{
		connection.removeConnectionListener((ConnectionStatusListener) args[0]);
		return removeFromList(args);
	}
	
	protected Boolean removeFromList(Object... args)
	{
		// Locks the same collection object that AddConnectionListenerCall synchronizes on.
		synchronized (owner.connectionListeners)
		{
			return owner.connectionListeners
				.remove((ConnectionStatusListener) args[0]);
		}
	}
}
