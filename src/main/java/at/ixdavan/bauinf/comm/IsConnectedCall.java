/*
 * Manager call that reports the running loop service's isConnected result, and false when no
 * connection loop runs.
 */
package at.ixdavan.bauinf.comm;

class IsConnectedCall extends ManagerCall
{
	final ThreadedConnectionManager owner;
	
	IsConnectedCall(ThreadedConnectionManager manager)
	{
		super(manager);
		owner = manager;
	}

	@Override
	protected Object invokeOn(ConnectionService connection, Object[] args)
	{
		return isConnectedOn(connection, args);
	}

	@Override
	protected Object invokeLocal(Object[] args)
	{
		return isConnectedLocal(args);
	}
	
	protected Boolean isConnectedOn(ConnectionService connection, Object... args)
	{
		return connection.isConnected();
	}
	
	protected Boolean isConnectedLocal(Object... args)
	{
		return false;
	}
}
