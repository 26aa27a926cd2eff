/*
 * Sends a hello datagram to one interface's broadcast address and decides whether an incoming
 * source address lies on that interface's subnet. The discovery loop calls send on each broadcast
 * tick and isSameNetwork for each received datagram. The encoded packet is built lazily and cached
 * once a real device id is known. A NoRouteToHostException is logged only when the interface goes
 * from up to down, so a dead interface does not flood the log.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.forwarder.updates.TimestampUpdate;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Sender end of local neighbor discovery service
 * @see {@link NeighborDiscovery}
 */
class BroadcastSender {
	final NeighborDiscovery discovery;
	private DatagramSocket socket;
	private DatagramPacket packet;

	private final InterfaceInfo iface;
	private boolean interfaceUp;
	
	public BroadcastSender(NeighborDiscovery discovery, InterfaceInfo interfaceInfo)
	throws SocketException {
		this.discovery = discovery;
		interfaceUp = true;
		iface = interfaceInfo;
		// Port 0 lets the system pick an ephemeral port, and binding to the interface's own
		// address makes broadcasts leave through that interface.
		socket = new DatagramSocket(0, interfaceInfo.interfaceAddress.getAddress());
		socket.setReuseAddress(true);
		socket.setBroadcast(true);
	}
	
	/**
	 * Send broadcast message.
	 * 
	 * @return true if message was sent
	 * 
	 * @throws IOException if buffer could not be sent
	 */
	public boolean send()
	throws IOException {
		DatagramPacket pack = buildPacket();
		boolean sent = true;
		if(pack != null) {
			try{
				socket.send(pack);
				interfaceUp = true;
			}catch(NoRouteToHostException e){
				if(interfaceUp){
					NeighborDiscovery.LOG.info("NoRouteToHostException, network interface "+iface+" down?");
					interfaceUp = false;
				}
			}
		} else sent = false;
		return sent;
	}

	public void close()
	{
		if(socket != null)socket.close();
	}
	
	final boolean isSameNetwork(InetAddress srcaddr) {
		// The interface's own address is rejected, so this host's own broadcasts are never taken
		// for a neighbor.
		if(srcaddr == null || srcaddr.equals(iface.interfaceAddress.getAddress()))return false;
		srcaddr = NeighborDiscovery.maskAddress(srcaddr, iface.netmask);
		boolean ok = srcaddr.equals(this.iface.network);
		return ok;
	}

	private DatagramPacket buildPacket() {
		DatagramPacket pack = packet;
		if(pack == null) {
			InetSocketAddress destination = new InetSocketAddress(iface.interfaceAddress.getBroadcast(), NeighborDiscovery.PORT);
			UUID id = TimestampUpdate.MAX_UUID;
			try {
				id = ApplicationState.getDeviceId();
			}catch(Exception e) {
				NeighborDiscovery.LOG.error("could not get valid UUID", e);
			}
			TimestampUpdate hello = new TimestampUpdate(id);
			ByteBuffer buffer = PacketCodec.encode(hello);
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			try{
				pack = new DatagramPacket(bytes, bytes.length, destination);
			}catch(Exception e){
				NeighborDiscovery.LOG.error("error creating broadcast packet", e);
			}
			// The packet is cached only when a device id was obtained; after a failure the
			// fallback id is used for this send, and the next call tries again.
			if(id != TimestampUpdate.MAX_UUID)packet = pack;
		}
		return pack;
	}
}
