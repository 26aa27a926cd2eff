/*
 * Adds a connection status listener through the manager call mechanism. While the connection loop
 * runs, the listener goes to the loop's service and also into the owner's collection. Without a
 * loop, it goes only into the owner's collection.
 */
package at.ixdavan.bauinf.comm;

class AddConnectionListenerCall extends ManagerCall
{
	final ThreadedConnectionManager owner;
	
	AddConnectionListenerCall(ThreadedConnectionManager manager)
	{
		super(manager);
		owner = manager;
	}

	@Override
	protected Object invokeOn(ConnectionService connection, Object[] args)
	{
		return addAndNotify(connection, args);
	}

	@Override
	protected Object invokeLocal(Object[] args)
	{
		return addToList(args);
	}
	
	/**
	 * The service's own result is discarded, so the returned value always comes from the owner's
	 * collection.
	 */
	protected Boolean addAndNotify(ConnectionService connection, Object... args)
	{
		connection.addConnectionListener((ConnectionStatusListener) args[0]);
		return addToList(args);
	}
	
	protected Boolean addToList(Object... args)
	{
		// Synchronizes on the collection itself, which is the same object
		// RemoveConnectionListenerCall locks when removing.
		synchronized (owner.connectionListeners)
		{
			return owner.connectionListeners
				.add((ConnectionStatusListener) args[0]);
		}
	}
}
