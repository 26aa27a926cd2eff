/*
 * Manager call that takes a peer address. With the connection loop running, it passes the address
 * to the service's disconnect and returns that result. Without a loop, it returns false.
 */
package at.ixdavan.bauinf.comm;

class ConnectCall extends ManagerCall
{
	final ThreadedConnectionManager owner;
	
	ConnectCall(ThreadedConnectionManager manager)
	{
		super(manager);
		owner = manager;
	}
	
	@Override
	protected Object invokeOn(ConnectionService connection, Object[] args)
	{
		return connectOn(connection, args);
	}
	
	@Override
	protected Object invokeLocal(Object[] args)
	{
		return connectLocal(args);
	}

	protected Boolean connectOn(ConnectionService connection, Object... args)
	{
		return connection.disconnect((PeerAddress) args[0]);
	}
	
	protected Boolean connectLocal(Object... args)
	{
		return false;
	}
}
