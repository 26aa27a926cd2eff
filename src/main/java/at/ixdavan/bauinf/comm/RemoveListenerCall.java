/*
 * Removes an update listener through the manager call mechanism. With a running loop, it is
 * removed from the loop's service and from the owner's collection. Otherwise it is removed only
 * from the collection.
 */
package at.ixdavan.bauinf.comm;

class RemoveListenerCall extends ManagerCall
{
	final ThreadedConnectionManager owner;
	
	RemoveListenerCall(ThreadedConnectionManager manager)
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
	 * The service's result is dropped, and only the outcome from the owner's collection is
	 * returned.
	 */
	protected Boolean removeAndNotify(ConnectionService connection, Object... args)
	{
		connection.removeListener((UpdateListener) args[0]);
		return removeFromList(args);
	}
	
	protected Boolean removeFromList(Object... args)
	{
		// Shares this lock object with AddListenerCall.
		synchronized (owner.listeners)
		{
			return owner.listeners.remove((UpdateListener) args[0]);
		}
	}
}
