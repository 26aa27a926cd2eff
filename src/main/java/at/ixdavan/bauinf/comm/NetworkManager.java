package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.TimestampUpdate;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stores and manages network connections, and interface with them
 */
public class NetworkManager
implements UpdateDistributor, ConnectionStatusListener, UpdateListener {
	private static final long serialVersionUID = 1L;
	public static final long DEFAULT_TIMEOUT = ConfigRegistry.getConfig("General").get(
			"default_network_connection_timeout", 2000);
	public static final boolean ALLOW_LOCAL_CONNECTIONS = ConfigRegistry.getConfig("General").get(
			"allow_connections_to_localhost", false);
	
	public static final int PORT = ConfigRegistry.getConfig("General").get("network_port", 2222);
	
	private static final Logger LOG = Logger.getLogger(NetworkManager.class);
	
	private NeighborDiscovery discovery;

	private final Hashtable<PeerAddress, ConnectionKeeper> connections = new Hashtable<>();
	
	private MessageListener dataSink;
	
	private ThreadedConnectionManager pool; //multiplexes connections and their threads
	
	/**
	 * Constructor.
	 * @param listener Interpreter that packets from pool should be handed to
	 * @param listen whether or not to listen for incoming data
	 */
	public NetworkManager(MessageListener listener, boolean listen)
	{
		this.dataSink = listener;
		// A null local address means the pool does not accept incoming connections.
		InetSocketAddress localAddr = listen ? new InetSocketAddress(PORT) : null;
		pool = new ThreadedConnectionManager(localAddr);
		pool.addListener(this);
		pool.addConnectionListener(this);
	}
	
	public NetworkManager(MessageListener listener)
	{
		this(listener, true);
	}
	
	/**
	 * Call this in order to get listener to open so that connections
	 * can be accepted and maintained.
	 * 
	 * @return true if a master node is configured and was used
	 */
	public boolean startNetwork() {
		boolean success = false;
		if(isOpen()) {
			// When a master is configured, only that master is connected to and discovery is not
			// started.
			if(ConfigRegistry.getConfig("General").get("network_use_master", false)) {
				final String masterIp = ConfigRegistry.getConfig("General").get("network_master", "127.0.0.1");
				try {
					connectMaster(masterIp);
					success = true;
				} catch (IOException e) {
					LOG.error("invalid master node: "+masterIp+" "+e.getMessage());
				}
			} else {
				startDiscovery();
			}
		}

		return success;
	}
	
	/**
	 *  Check if listener should be open, if not, use this to try to open it.
	 */
	public boolean isOpen() {
		return pool.startLoop();
	}
	
	/**
	 * Close the listening thread.
	 */
	public void closePool()
	{
		pool.stop();
	}
	
	public boolean isListening() {
		return pool.isRunning();
	}
	
	/**
	 * Return whether or not the connection manager is listening and has at least 1 connection
	 * that it is managing.
	 */
	public boolean isPoolActive()
	{
		return pool != null? pool.isConnected() : false;
	}
	
	public ConnectionControl getPool() {
		return pool;
	}
	
	/**
	 * Reset the connection listener and start its thread again.
	 */
	public void resetPool()
	{
		stopDiscovery();
		for (ConnectionKeeper keeper : connections.values()) {
			keeper.stop();
		}
		connections.clear();
		if(pool != null) {
			pool.start();
		}
		dataSink = null;
	}
	
	/**
	 * Tries to reset the network, but will have to block until listener is done.
	 * 
	 * @param retryConnections whether to try to reconnect to peers that were lost
	 * 
	 * @param newSink any new DataSink to replace the current one, or null to use current
	 * @return true if reset was successful.
	 */
	private boolean resetNetwork(boolean retryConnections, MessageListener newSink)
	{
		boolean success = true;
		// Despite the name, this holds the sink to be used from now on: newSink if given,
		// otherwise the current one.
		MessageListener oldSink = newSink == null? dataSink : newSink;
		// copy, because resetPool clears the connections
		Set<PeerAddress> cInfo = new HashSet<>(connections.keySet());
		// resetPool sets dataSink to null, so it is put back on the next line.
		resetPool();
		dataSink = oldSink;
		if(retryConnections) {
			try {
				for (PeerAddress peer : cInfo) {
					ConnectionKeeper keeper = ConnectionKeeper.keepConnected(pool, peer, true);
					connections.put(peer, keeper);
				}
			} catch (Exception e) {
				success = false;
				LOG.error("reset failed", e);
			}
		}
		return success;
	}

	/**
	 * Handle data, and send to connected peers.
	 */
	@Override
	public void handleContext(DataUpdate update) {
		/* distribute package to all neighbor peers */
		Set<PeerAddress> neighbors = pool.getConnections();
		ByteBuffer message = PacketCodec.encode(update);
		LOG.debug("distribute to neighbors: "+neighbors.size());
		String before = "send data ("+update+") to ";
		for (PeerAddress peer : neighbors) {
			LOG.trace(before+peer);
			// Each peer gets its own duplicate that shares the content but has its own position;
			// the rewind resets the original as well.
			pool.send(peer, message.duplicate());
			((Buffer) message).rewind();
		}
	}

	/**
	 * For explicit sending to a known peer.
	 * In constrast to {@link #handleContext(DataUpdate)} does not send to all peers.
	 */
	@Override
	public boolean acceptPeer(DataUpdate state, PeerAddress peer) {
		boolean success = false;
		if(pool.getConnections().contains(peer)){
			ByteBuffer message = PacketCodec.encode(state);
			pool.send(peer, message);
			success = true;
			LOG.debug("send data ("+state+") to "+peer);
		} else success = false;
		return success;
	}

	public void handleHello(PeerAddress peer, TimestampUpdate hello){
		// The results of pool.disconnect are treated as "is registered", as in canConnect.
		boolean peerIsRegistered = pool.disconnect(peer);
		if(!peerIsRegistered) for (PeerAddress neighbor: pool.getConnections()) {
			// Compares only the IP, so a peer that is already connected from another port counts
			// as the same host.
			if(neighbor.inetAddress.equals(peer.inetAddress)){
				peerIsRegistered = true;
				break;
			}
		}
		if(peerIsRegistered){
			LOG.debug("a connection to "+peer.hostAddress+" already exists");
		} else {
			connect(peer, NetworkManager.DEFAULT_TIMEOUT, false);
		}
	}

	/**
	 * Connects to the master node and keeps the connection.
	 * Does not connect if the master node is the local machine.
	 * 
	 * @param host
	 * @throws UnknownHostException 
	 * @throws SocketException 
	 */
	public boolean connectMaster(String host)
	throws SocketException, UnknownHostException {
		PeerAddress peer = new PeerAddress(host);
		boolean success = true;
		if (peer.isLocal) {
			LOG.info("localhost node is master node");
		} else {
			// keep master
			success = connect(peer, 1, true);
		}
		return success;
	}
	
	/**
	 * Attempts to connect to specified peer. Returns whether or not the connection attempt was successful.
	 * Can fail if timeout surpassed, or if peer localhost but local connections not enabled.
	 * 
	 * @param name
	 * @param timeout
	 * @param keepConnected
	 * @throws UnknownHostException 
	 * @throws SocketException 
	 */
	public boolean connectTo(String name, long timeout, boolean keepConnected)
	throws SocketException, UnknownHostException {
		PeerAddress peer = new PeerAddress(name);
		return connect(peer, timeout, keepConnected);
	}
	
	public boolean startDiscovery(InterfaceInfo...interfaces) {
		if(interfaces == null || interfaces.length == 0) {
			// Passing no interfaces means using every interface found that has an IPv4 broadcast
			// address.
			interfaces = NeighborDiscovery.findInterfaces().toArray(new InterfaceInfo[0]);
		}
		boolean success = false;
		if(discovery == null || !discovery.isRunning()){
			try {
				discovery = new NeighborDiscovery(this, interfaces);
				discovery.start();
				success = true;
				LOG.info("neighbor discovery started");
			} catch (IOException e) {
				success = false;
				LOG.error("could not start neighbor discovery", e);
			}
		}
		return success;
	}
	
	public void stopDiscovery() {
		if(discovery != null) {
			discovery.stop();
			discovery = null;
		}
	}
	
	public boolean isDiscovering() {
		return discovery == null? false : discovery.isRunning();
	}

	/**
	 * Attempts to connect to specified peer. Returns whether or not the connection attempt was successful.
	 * Can fail if timeout surpassed, or if peer localhost but local connections not enabled.
	 * 
	 * @param peer
	 * @param timeout
	 * @param keepConnected
	 */
	public boolean connect(PeerAddress peer, long timeout, boolean keepConnected)
	{
		// success is true when no attempt is made, that is, when the peer is local and local
		// connections are not allowed, or it is already registered.
		boolean success = !canConnect(peer);
		if(!success) {		
			if(!connections.containsKey(peer))
			{
				success = pool.connect(peer.socketAddress, timeout);
			}
			else
			{
				try {
					// Blocks the caller for the whole timeout before checking once more.
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
				}
				success = pool.disconnect(peer);
			}
		}
		// Keepers are never created for local peers, and at most one exists per peer.
		if (keepConnected && !peer.isLocal && !connections.containsKey(peer)) {
			ConnectionKeeper keeper = ConnectionKeeper.keepConnected(pool, peer, true);
			connections.put(peer, keeper);
		}
		LOG.debug("node: "+peer.name+" is connected or no connection attempt: "+success);
		return success;
	}
	
	/**
	 * Decide whether or not we can connect based on:
	 * 	- if we are already connected to the peer
	 *  - if the peer is a local machine and local connections not allowed
	 * @param peer
	 */
	private boolean canConnect(PeerAddress peer)
	{
		boolean connect = false;
		if(peer.isLocal && !ALLOW_LOCAL_CONNECTIONS) {//do not connect to localhost or other network interfaces of localhost
			LOG.trace(peer.name+" is localhost and local connections disabled");
		} else if(pool.disconnect(peer)){
			LOG.trace(peer.name+" is already connected");
		} else {
			connect = true;
		}
		return connect;
	}
	
	/**
	 * Add a {@link ConnectionStatusListener} to this {@link NetworkManager}.
	 * 
	 * @param listener
	 */
	public boolean addListener(ConnectionStatusListener listener)
	{
		return pool.addConnectionListener(listener);
	}
	
	/**
	 * Remove a {@link ConnectionStatusListener} to this {@link NetworkManager}.
	 * 
	 * @param listener
	 */
	public boolean removeListener(ConnectionStatusListener listener)
	{
		return pool.removeConnectionListener(listener);
	}

	@Override
	public void onUpdates(List<DataUpdate> updates, PeerAddress source) {
		LOG.debug("data updates to handle: "+updates.size());
		for (DataUpdate ou : updates) {
			LOG.trace("handle update: id="+ou);
			// Updates arriving after resetPool are dropped until a new sink is set.
			if(dataSink != null) dataSink.handleContext(ou);
		}
	}

	@Override
	public void onConnected(PeerAddress history, ConnectionControl connection) {
		if(dataSink != null) dataSink.handlePeer(history);
	}

	@Override
	public void onConnectionLost(PeerAddress history,
			ConnectionControl connection) {
	}
}
