/*
 * Bundles one peer connection's socket channel, its selector key, a list of byte buffers and a
 * packet codec, and close tears them down together. Two handles are equal when their peers are
 * equal, so a hash set holds at most one handle per peer.
 */
package at.ixdavan.bauinf.comm;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of one remote connection to a peer
 */
final class ChannelHandle
{
	/**
	 * getBuffers hands this list out mutable, and close empties it.
	 */
	private final List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
	private final PacketCodec reader = new PacketCodec();
	private final PeerAddress peer;
	private final SocketChannel channel;
	private final SelectionKey key;
	
	protected ChannelHandle(PeerAddress peer, SocketChannel channel, SelectionKey key)
	{
		this.peer = peer;
		this.channel = channel;
		this.key = key;
	}
	
	public boolean close()
	{
		// Cancels the key first so the selector stops reporting this channel. The result is false
		// only when closing the socket throws IOException, and by then the key and buffers are
		// already released.
		boolean closed = true;
		key.cancel();
		buffers.clear();
		try
		{
			channel.close();
		}
		catch (IOException e)
		{
			closed = false;
		}
		return closed;
	}
	
	public PeerAddress getPeer() { return peer; }
	public SelectionKey getKey() { return key; }
	public SocketChannel getChannel() { return channel; }
	public List<ByteBuffer> getBuffers() { return buffers; }
	public PacketCodec getReader() { return reader; }
	
	@Override
	public boolean equals(Object other)
	{
		return (other instanceof ChannelHandle) ?
			peer.equals(((ChannelHandle) other).peer) : false;
	}
	
	@Override
	public int hashCode()
	{
		return peer.hashCode();
	}
}
