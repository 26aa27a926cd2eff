/*
 * Manager call that sends a byte buffer to a peer through the running loop's service and returns
 * its result. Without a loop, it returns false.
 */
package at.ixdavan.bauinf.comm;

import java.nio.ByteBuffer;

class SendBufferCall extends ManagerCall
{
	final ThreadedConnectionManager owner;
	
	SendBufferCall(ThreadedConnectionManager manager)
	{
		super(manager);
		owner = manager;
	}

	@Override
	protected Object invokeOn(ConnectionService connection, Object[] args)
	{
		return sendOn(connection, args);
	}

	@Override
	protected Object invokeLocal(Object[] args)
	{
		return sendLocal(args);
	}
	
	protected Boolean sendOn(ConnectionService connection, Object... args)
	{
		// Expects args[0] as the peer and args[1] as the buffer, and a wrong type becomes a logged
		// null result in execute.
		return connection.send((PeerAddress) args[0], (ByteBuffer) args[1]);
	}
	
	protected Boolean sendLocal(Object... args)
	{
		return false;
	}
}
