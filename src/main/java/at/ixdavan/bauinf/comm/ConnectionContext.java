/*
 * Immutable holder of a connection's manager, type code, state code and socket channel.
 */
package at.ixdavan.bauinf.comm;

import java.nio.channels.SocketChannel;

class ConnectionContext
{
	/**
	 * Codes meant for the state field: idle, active or closed.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_CLOSED = 2;
	
	final ConnectionManager manager;
	final int type;
	final int state;
	final SocketChannel channel;
	
	public ConnectionContext(
		ConnectionManager manager, int type, int state, SocketChannel channel)
	{
		this.manager = manager;
		this.type = type;
		this.state = state;
		this.channel = channel;
	}
}
