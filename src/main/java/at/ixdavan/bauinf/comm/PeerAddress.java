/*
 * Immutable description of a peer: a display name, its address and text form, the socket address
 * on the configured network port, and whether this host owns the address. All constructors end in
 * the three-argument form, and the String form resolves the name first. Equality and hashing use
 * only the socket address, so entries with different names but the same address and port are
 * equal.
 */
package at.ixdavan.bauinf.comm;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Value object to store socket address, host name and host address.
 */
public final class PeerAddress
{
	public final String name;
	public final InetAddress inetAddress;
	public final String hostAddress;
	public final InetSocketAddress socketAddress;
	public final boolean isLocal;
	
	/**
	 * Resolves the name with InetAddress.getByName, which throws UnknownHostException if it cannot
	 * be resolved.
	 */
	public PeerAddress(String name) throws SocketException, UnknownHostException {
		this(name, InetAddress.getByName(name));
	}
	
	public PeerAddress(String name, InetAddress inetAddress)throws SocketException {
		this(name, toSocketAddress(inetAddress), isLocalAddress(inetAddress));
	}
	
	/**
	 * The textual host address becomes the name.
	 */
	public PeerAddress(InetAddress address)throws SocketException {
		this(address, isLocalAddress(address));
	}
	
	public PeerAddress(InetSocketAddress socketAddress, boolean isLocal) {
		this(socketAddress.getAddress().getHostAddress(), socketAddress, isLocal);
	}
	
	public PeerAddress(InetAddress address, boolean isLocal) {
		this(address.getHostAddress(), toSocketAddress(address), isLocal);
	}
	
	public PeerAddress(String hostname, InetSocketAddress socketAddress, boolean isLocal) {
		this.name = hostname;
		this.inetAddress = socketAddress.getAddress();
		this.hostAddress = inetAddress.getHostAddress();
		this.socketAddress = socketAddress;
		this.isLocal = isLocal;
	}
	
	public static InetSocketAddress toSocketAddress(InetAddress address) {
		return new InetSocketAddress(address, NetworkManager.PORT);
	}
	
	public static boolean isLocalAddress(InetAddress address) throws SocketException {
		// An address counts as local when one of this host's network interfaces carries it,
		// loopback included.
		return NetworkInterface.getByInetAddress(address) != null;
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof PeerAddress ? socketAddress.equals(((PeerAddress)obj).socketAddress) : false;
	}
	
	@Override
	public int hashCode() {
		return socketAddress.hashCode();
	}
	
	@Override
	public String toString() {
		return socketAddress.toString();
	}
}
