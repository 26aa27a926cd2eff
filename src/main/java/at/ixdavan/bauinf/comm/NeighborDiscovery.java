/*
 * Runs one thread that broadcasts a hello through every BroadcastSender about every two seconds
 * and, in between, waits on a selector for hellos arriving on the shared port from all interfaces.
 * A received datagram is kept only if its source lies on some sender's subnet; it is then decoded
 * and passed to the NetworkManager when it holds exactly one update from a non-local peer. The
 * senders list is locked while run and isFromKnownNetwork iterate it. Stopping sets a flag, wakes
 * the selector and joins the thread, which then closes every socket and the selector.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.TimestampUpdate;
import at.ixdavan.bauinf.utils.ThreadUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/** Runs permanently in an own thread.<br>
 * Send: send broadcast to other peers.<br>
 * Receive: listen for broadcasts of other peers in the known networks */
public class NeighborDiscovery
implements Runnable {

	public static final long BROADCAST_INTERVAL_MS = 2000;
	/**
	 * The jitter is a random offset within plus or minus half of this value: with a 2000 ms
	 * interval that is ±100 ms, so broadcasts come 1900 to 2100 ms apart.
	 */
	public static final long JITTER_MS = BROADCAST_INTERVAL_MS / 10;
	private static final int UNUSED_ID = 0;
	final static Logger LOG = Logger.getLogger(NeighborDiscovery.class);
	public static final int PORT = NetworkManager.PORT;
	/**
	 * The receive buffer holds exactly one encoded hello; DatagramChannel.receive silently drops
	 * any bytes of a longer datagram that do not fit.
	 */
	private static final int packetSize = PacketCodec.encode(new TimestampUpdate(TimestampUpdate.MAX_UUID)).remaining();
	
	private Thread thread;
	private Selector selector;
	private long nextBroadcastTime = -1l;
	private boolean stopped = false;
	private PacketCodec codec = new PacketCodec();
	/**
	 * Vector locks on itself, the same monitor the synchronized(senders) blocks use, so iteration
	 * in run and isFromKnownNetwork cannot overlap an add.
	 */
	private final Vector<BroadcastSender> senders = new Vector<BroadcastSender>();
	private final NetworkManager listener;

	public NeighborDiscovery(NetworkManager listener, InterfaceInfo...interfaces) throws IOException {
		this.listener = listener;
		selector = Selector.open();
		DatagramChannel nonBlockingChannel = DatagramChannel.open();
		InetSocketAddress addressAllInterfaces = new InetSocketAddress(PORT);
		DatagramSocket batSocket = nonBlockingChannel.socket();
		// Binding to the wildcard address lets one channel receive broadcasts from all interfaces;
		// the per-interface senders use their own ephemeral sockets.
		batSocket.bind(addressAllInterfaces);
		boolean setBroadcastFlag = true;
		batSocket.setBroadcast(setBroadcastFlag);
		boolean blocking = false;
		nonBlockingChannel.configureBlocking(blocking);
		int withOnlyInterest = SelectionKey.OP_READ;
		nonBlockingChannel.register(selector, withOnlyInterest);
		LOG.debug("started listening on "+addressAllInterfaces);
		addInterfaces(interfaces);//this must always work - or this exception is propagated
	}
	
	/** throws exception if interfaces array is null or contains one or more invalid entries! */
	public void addInterfaces(InterfaceInfo...interfaces)
	throws IOException {
		// Every interface is tried even after one fails; senders that did start stay registered,
		// and the exception reports only how many failed.
		List<InterfaceInfo> invalid = new ArrayList<InterfaceInfo>();
		for (InterfaceInfo interfaceInfo : interfaces) {
			try{
				BroadcastSender sender = new BroadcastSender(this, interfaceInfo);
				senders.add(sender);
				LOG.info("use interface for neighbor discovery: "+interfaceInfo);
			}catch(IOException e) {
				invalid.add(interfaceInfo);
				LOG.error("could not start broadcast sender service for "+interfaceInfo);
			}
		}
		if(invalid.size() > 0) {
			throw new IOException("could not start sender service for "+invalid.size()+" interfaces");
		}
	}

	public Thread start() {
		thread = new Thread(this, "Neighbor Discovery");
		// A daemon thread does not keep the JVM running on its own.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
	
	@Override
	public void run() {
		// An exception in the loop body is logged and the loop goes on, so one bad datagram or
		// failed send does not end discovery.
		while(stopped == false) try{
			long now = System.currentTimeMillis();
			if(nextBroadcastTime <= now){
				//write broadcast message to peers
				long jitter = (long)((Math.random() - 0.5) * JITTER_MS);
				// For example, if Math.random() returns 0.8, the jitter is (0.8 - 0.5) * 200 = 60,
				// so the next broadcast is due 2060 ms from now.
				nextBroadcastTime = now + BROADCAST_INTERVAL_MS + jitter;
				if(senders.size() > 0){
					synchronized (senders) {
						for (BroadcastSender sender : senders) {
							sender.send();
						}
					}
					LOG.debug("sent broadcasts");
				}
			}
			
			// At this point nextBroadcastTime is always later than now, so the timeout is
			// positive; a timeout of zero would make select block without limit.
			int keyCount = selector.select(nextBroadcastTime - now);
			LOG.trace("select returned: "+keyCount);
			if(!stopped){
				Set<SelectionKey> keys = selector.selectedKeys();
				// Keys are copied and the selected set is cleared before handling, so keys already
				// handled are not reported again by the next select.
				LinkedHashSet<SelectionKey> copiedKeys = new LinkedHashSet<SelectionKey>(keys);
				keys.clear();
				handleKeys(copiedKeys);
			}
		}catch(Exception e) {
			LOG.error("exception while listening to and handling of broadcast messages", e);
		}
		// Reached once stop has set the flag; the senders, channels and selector are closed on
		// this thread before the joining caller resumes.
		closeAll();
		LOG.info("neighbor discovery thread finished");
	}

	public boolean isRunning() {
		return thread != null && thread.isAlive();
	}

	public void stop() {
		stopped = true;
		selector.wakeup();
		// Joining makes stop return only after the thread has finished closeAll.
		ThreadUtils.joinUninterruptibly(thread);
	}
	
	/**
	 * closeAll may run a second time here; the key loop is guarded by isOpen, and closing an
	 * already closed socket or selector has no effect.
	 */
	@Override
	protected void finalize() {
		closeAll();
	}

	private void closeAll() {
		for (BroadcastSender sender : senders) try {
			sender.close();
		} catch (Exception e) {
			LOG.error("problem closing broadcasting socket", e);
		}
		if(selector.isOpen()){
			Iterator<SelectionKey> it = selector.keys().iterator();
			while(it.hasNext()) try{
				SelectionKey key = it.next();
				key.cancel();
				LOG.trace("close channel "+key.channel().getClass().getName());
				key.channel().close();
			}catch(IOException e){
				LOG.error("problem closing channel", e);
			}
		}
		try{
			selector.close();
		}catch(IOException e){
			LOG.error("problem closing selector", e);
		}
	}

	private void handleKeys(LinkedHashSet<SelectionKey> keys)
	throws IOException {
		for (SelectionKey selkey : keys) {
			// Keys cancelled during shutdown, or not ready for reading, are skipped.
			if(!selkey.isValid()) continue;
			if(!selkey.isReadable()) continue;

			DatagramChannel sc = (DatagramChannel) selkey.channel();
			ByteBuffer buffer = ByteBuffer.allocate(packetSize);
			InetSocketAddress src = (InetSocketAddress) sc.receive(buffer);
			LOG.trace("received "+buffer.position()+" bytes");
			// Datagrams from networks not served by any sender are dropped without being decoded.
			if(isFromKnownNetwork(src)){
				LOG.trace("accepted bytes from src: "+src);
			} else {
				LOG.trace("discarded bytes from src: "+src);
				//-- discard bytes whatever was in the buffer!
				assert buffer.hasRemaining() == false;
				continue;
			}
			buffer = buffer;
			((Buffer) buffer).flip();
			// The buffer was flipped just above, so decode sees exactly the bytes that were
			// received.
			List<DataUpdate> updates = codec.decode(buffer);
			if(updates.size() != 1) {
				LOG.warn("received data on hello channel but not exactly one update but "+updates.size());
				continue;
			}
			// The cast expects the single update to be a TimestampUpdate; any other type raises
			// ClassCastException, which the run loop logs.
			TimestampUpdate hello = (TimestampUpdate)updates.get(0);
			PeerAddress peer = new PeerAddress(src.getAddress());
			// Hellos from this host's own addresses are ignored, since PeerAddress marks an
			// address local when one of this host's interfaces carries it.
			if(!peer.isLocal){
				LOG.debug("received heartbeat-hello from "+peer.hostAddress);
				listener.handleHello(peer, hello);
			}
		}
	}

	private boolean isFromKnownNetwork(InetSocketAddress source) {
		InetAddress srcaddr = source.getAddress();
		boolean ok;
		synchronized (senders) {
			ok = false;
			for (BroadcastSender sender : senders) {
				if(sender.isSameNetwork(srcaddr)){
					ok = true;
					break;
				}
			}
		}
		return ok;
	}

	/**
	 * get a list of usable network addresses of the network interface
	 * 
	 * @return list of the non-loopback IPv4 addresses of the interface that have a broadcast address
	 */
	private static List<InterfaceAddress> getBroadcastAddresses(NetworkInterface ni) {
		List<InterfaceAddress> addrs = new ArrayList<InterfaceAddress>();

		List<InterfaceAddress> interfaceAddresses = ni.getInterfaceAddresses();
		for (InterfaceAddress ifa : interfaceAddresses) {
			if(ifa == null){
				LOG.warn("'null' as element of interface address list returned for: "+ni);
				continue;
			}
			InetAddress addr = ifa.getAddress();
			// Only non-loopback IPv4 addresses that have a broadcast address qualify, because the
			// senders need a broadcast target and addressToInt reads four bytes.
			if(ifa.getBroadcast() == null || addr.isLoopbackAddress() || !(addr instanceof Inet4Address)){
				continue;
			}
			addrs.add(ifa);
			LOG.trace("add address to list: "+ifa);
		}
		return addrs;
	}
	
	/**
	 * @return all InterfaceInfo object that may be useful for neighbor discovery
	 */
	public static List<InterfaceInfo> findInterfaces(){
		List<InterfaceInfo> interfaces = new ArrayList<InterfaceInfo>();
		try {
			for(Enumeration<NetworkInterface> enume = NetworkInterface.getNetworkInterfaces();
					enume.hasMoreElements();){
				NetworkInterface interf = enume.nextElement();
				for (InterfaceAddress addr : getBroadcastAddresses(interf)) {
					interfaces.add(new InterfaceInfo(interf, addr));
				}
				LOG.debug("interface "+interf+" has broadcast address(es)");
			}
		} catch (SocketException e) {
			// On a SocketException the interfaces collected so far are still returned.
			LOG.error(e);
		}
		return interfaces;
	}
	
	/** return masked query address */
	public static InetAddress maskAddress(InetAddress queryAddr, int netmask) {
		int qint = addressToInt(queryAddr);
		int maskint = qint & netmask;
		return intToAddress(maskint);
	}

	public static int addressToInt(InetAddress queryAddr) {
		byte[] qbytes = queryAddr.getAddress();
		// Each byte is masked after shifting so that sign extension of a negative byte cannot set
		// higher bits; byte 0xC0 (-64) becomes 0xC0000000.
		int qint = (qbytes[0] << 24) & 0xff000000 |
		    (qbytes[1] << 16) & 0x00ff0000 |
		    (qbytes[2] << 8) & 0x0000ff00 |
		    (qbytes[3] ) & 0x000000ff;
		return qint;
	}

	public static InetAddress intToAddress(int qint) {
		byte[] bytes = {0, 0, 0, 0};
		// Reverses addressToInt by taking each octet from the most significant byte down.
		bytes[0] = (byte) ((qint >> 24)  & 0x000000ff);
		bytes[1] = (byte) ((qint >> 16)  & 0x000000ff);
		bytes[2] = (byte) ((qint >> 8)  & 0x000000ff);
		bytes[3] = (byte) ((qint)  & 0x000000ff);
		
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			// InetAddress.getByAddress throws only for an illegal array length, and four bytes is
			// a legal IPv4 length.
			throw new RuntimeException("four bytes should never cause this exception", e);
		}
	}
}
