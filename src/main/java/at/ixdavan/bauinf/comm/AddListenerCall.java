/*
 * Adds an update listener through the manager call mechanism. With a running connection loop, the
 * listener is registered on the loop's service and also kept in the owner's collection. Otherwise
 * it is only kept locally.
 */
package at.ixdavan.bauinf.comm;

class AddListenerCall extends ManagerCall
{
	final ThreadedConnectionManager owner;
	
	AddListenerCall(ThreadedConnectionManager manager)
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
	 * The service's result is ignored, and the caller sees only whether the owner's collection
	 * accepted the listener.
	 */
	protected Boolean addAndNotify(ConnectionService connection, Object... args)
	{
		connection.addListener((UpdateListener) args[0]);
		return addToList(args);
	}
	
	protected Boolean addToList(Object... args)
	{
		// Locks the same collection object that RemoveListenerCall synchronizes on.
		synchronized (owner.listeners)
		{
			return owner.listeners.add((UpdateListener) args[0]);
		}
	}
}
