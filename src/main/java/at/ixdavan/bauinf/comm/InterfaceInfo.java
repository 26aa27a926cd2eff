/*
 * Pairs a network interface with one of its addresses and precomputes the IPv4 netmask and network
 * address used for subnet checks. Equality needs both interface and address, while the hash uses
 * only the address, which stays consistent because equal objects share an address.
 */
package at.ixdavan.bauinf.comm;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

public class InterfaceInfo {
	public final NetworkInterface networkInterface;
	public final InterfaceAddress interfaceAddress;
	final int netmask;
	public final InetAddress network;
	
	InterfaceInfo(NetworkInterface networkInterface, InterfaceAddress interfaceAddress) {
		this.networkInterface = networkInterface;
		this.interfaceAddress = interfaceAddress;
		int mask = 0;
		// Sets the top prefix-length bits: a prefix of 24 gives 0xFFFFFF00, and a prefix of 0
		// leaves the mask at 0.
		for (int i = 0; i < this.interfaceAddress.getNetworkPrefixLength(); i++) {
			mask |= 1 << (31 - i);
		}
		this.netmask = mask;
		this.network = NeighborDiscovery.maskAddress(interfaceAddress.getAddress(), netmask);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof InterfaceInfo){
			InterfaceInfo other = (InterfaceInfo)obj;
			return networkInterface.equals(other.networkInterface) && interfaceAddress.equals(other.interfaceAddress);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return interfaceAddress.hashCode();
	}
	
	@Override
	public String toString() {
		return networkInterface.getDisplayName()+": "+interfaceAddress;
	}
}
