/*
 * Manager call that asks the running loop's service to connect to a socket address within a
 * timeout and returns its result. Without a loop, it returns false.
 */
package at.ixdavan.bauinf.comm;

import java.net.InetSocketAddress;

class ConnectToAddressCall extends ManagerCall
{
	final ThreadedConnectionManager owner;
	
	ConnectToAddressCall(ThreadedConnectionManager manager)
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
	
	/**
	 * Expects args[0] as InetSocketAddress and args[1] as Long. A wrong type throws
	 * ClassCastException, which ManagerCall.execute logs and turns into null.
	 */
	protected Boolean connectOn(ConnectionService connection, Object... args)
	{
		return connection.connect(
			(InetSocketAddress) args[0], (Long) args[1]);
	}
	
	protected Boolean connectLocal(Object... args) { return false; }
}
