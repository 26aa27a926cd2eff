/*
 * Runs a single selector loop that accepts incoming connections, keeps the connected sockets and
 * exchanges encoded DataUpdate packets with them. Other threads call connect, send and the accept
 * path, which do not touch the selector directly. Instead they queue ConnectionContext requests in
 * pendingRequests and wake the selector. The loop in run applies those requests (type 0 registers
 * a channel, type 1 changes its interest set), then selects and dispatches accept, read and write
 * events. Decoded non-heartbeat updates go to packetInbox, and connection changes go to
 * statusQueue. The loop sends heartbeats to every peer and runs until start() sets
 * shutdownRequested or the selector closes, then closeAll releases everything.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.TimestampUpdate;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ThreadUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Accepts connections from remote devices and opens connections to them. Allows sending data to
 * connected clients and forwards data received from them to registered listeners. Heartbeats are
 * sent periodically to all connected hosts.
 *
 */
class ConnectionManager implements ConnectionService, Runnable {

    /**
     * 100 * 272 = 27200 bytes; handleRead allocates this much per read, send warns above it, and
     * PacketCodec sizes its own buffer as five times this value.
     */
    public static final int DEFAULT_BUFFER_SIZE = 100 * PacketCodec.MAX_MESSAGE_SIZE;

    /**
     * Bounds each select so the heartbeat timer and the shutdown flag are checked at least once a
     * second, even without traffic.
     */
    private static final long SELECT_TIMEOUT_MS = 1000;
    private static final long HEARTBEAT_INTERVAL_MS = 2000;

    private static final Logger LOG = Logger.getLogger(ConnectionManager.class);

    private static final Map<Integer, String> OP_NAMES = new TreeMap<Integer, String>();

    static {
        OP_NAMES.put(SelectionKey.OP_ACCEPT, "ACCEPT");
        OP_NAMES.put(SelectionKey.OP_CONNECT, "CONNECT");
        OP_NAMES.put(SelectionKey.OP_READ, "READ");
        OP_NAMES.put(SelectionKey.OP_WRITE, "WRITE");
    }

    private final InetSocketAddress localAddress;

    private final ConnectionStatusEventQueue statusQueue;

    private final IncomingDataQueue packetInbox;

    private final Selector selector;
    private ServerSocketChannel serverChannel;
    private Thread thread;

    /**
     * Filled by any thread through enqueueRequest and drained only by the selector thread in
     * processPendingRequests; registering a channel while another thread is blocked in select
     * would block, so that work is deferred to the loop.
     */
    private final Vector<ConnectionContext> pendingRequests =
            new Vector<ConnectionContext>();

    private boolean shutdownRequested = false;

    /**
     * Starting at 0 makes the first loop pass send heartbeats at once, since the elapsed time then
     * exceeds 2000 ms.
     */
    private long lastHeartbeat = 0;

    private ChannelSet connections = new ChannelSet();

    /**
     * Creates an instance for accepting connections at the given <code>localAddress</code>. If the
     * given address is null, then the manager will not accept connections.
     *
     * @param localAddress the address to accept connections on or null
     * @throws IOException if the server channel cannot be registered
     */
    public ConnectionManager(InetSocketAddress localAddress) throws IOException {
        this.localAddress = localAddress;
        statusQueue = ConnectionStatusEventQueue.create();
        packetInbox = IncomingDataQueue.create();
        selector = Selector.open();
        // Runs before run() can use this object, so the server registration does not compete with
        // a select in progress.
        registerServerChannel();
    }

    @Override
    public boolean addConnectionListener(ConnectionStatusListener o) {
        return statusQueue.addObserver(o);
    }

    @Override
    public boolean removeConnectionListener(ConnectionStatusListener o) {
        return statusQueue.removeObserver(o);
    }

    @Override
    public boolean addListener(UpdateListener o) {
        return packetInbox.addObserver(o);
    }

    @Override
    public boolean removeListener(UpdateListener o) {
        return packetInbox.removeObserver(o);
    }

    private void registerServerChannel() throws IOException {
        // With a null address no server channel exists, so nothing is accepted and isConnected
        // reports false.
        if (localAddress != null) {
            serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(false);
            // Set before bind so the port can be bound again while an earlier socket on it is
            // still closing.
            serverChannel.socket().setReuseAddress(true);
            serverChannel.socket().bind(localAddress);
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);
            LOG.trace("registered server channel");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConnected() {
        boolean result = false;
        // Reflects only the listening socket's registration, not whether any peer is connected.
        if ((serverChannel != null) && serverChannel.isOpen() && serverChannel.isRegistered() &&
                (selector != null)) {
            SelectionKey key = serverChannel.keyFor(selector);
            if ((key != null) && key.isValid()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<PeerAddress> getConnections() {
        return connections.getPeers();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean disconnect(PeerAddress host) {
        return (connections.findChannel(host) != null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean connect(InetSocketAddress host, long timeout) {
        // Checked here so a bad timeout fails fast; SocketConnector repeats the same check.
        if (timeout <= 0) {
            throw new IllegalArgumentException("illegal timeout: " + timeout);
        }

        boolean result = true;
        try {
            // run the blocking connect in the calling thread
            SocketChannel channel = SocketConnector.connect(host, timeout);
            // SocketConnector yields null when the connect times out or no byte of its initial
            // heartbeat could be written.
            if (channel != null) {
                // A channel must be non-blocking before it can be registered with the selector in
                // processPendingRequests.
                channel.configureBlocking(false);
                // action 0: register the channel
                enqueueRequest(new ConnectionContext(this, 0,
                        SelectionKey.OP_READ, channel));
                LOG.debug("connection opened to: " + host);
            } else {
                result = false;
            }
        } catch (IOException e) {
            // SocketConnector has already closed the channel before rethrowing, so only the result
            // needs updating.
            result = false;
            LOG.debug("error while connecting to " + host + " " + e.getMessage());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean send(PeerAddress host, ByteBuffer data) {
        boolean result = true;

        // Only a warning; the buffer is still queued and written in as many passes as needed.
        if (data.remaining() > DEFAULT_BUFFER_SIZE) {
            LOG.warn("more bytes are ready to be sent than the default receive buffer can manage");
        }

        ChannelHandle connHandle = connections.findChannel(host);
        SocketChannel channel = (connHandle != null) ? connHandle.getChannel() : null;
        if ((channel != null) && (data.remaining() > 0)) {
            List<ByteBuffer> bufferList = connHandle.getBuffers();
            synchronized (bufferList) {
                // The list holds the caller's buffer object itself, and handleWrite advances its
                // position while writing, so the caller should not reuse it afterwards.
                bufferList.add(data);
            }

            // enqueue registration of interest in writing to given host (action 1: update)
            enqueueRequest(new ConnectionContext(this, 1,
                    SelectionKey.OP_WRITE, channel));

            LOG.debug("send to host: " + host + " queue size: " + bufferList.size());
        } else if (data.remaining() <= 0) {
            LOG.warn("empty buffer cannot be sent to host " + host);
            result = false;
        } else {
            LOG.error("no connection to host " + host + " exists, cancelled sending data");
            result = false;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Remembered so start() can join the loop thread after requesting shutdown.
        thread = Thread.currentThread();

        if (selector != null) {
            LOG.debug("selector != null, enter while(true) loop");
            while (selector.isOpen() && !shutdownRequested) {
                try {
                    // Requests are applied before selecting; a wakeup from enqueueRequest makes
                    // the next select return at once, so each request is handled within one pass.
                    processPendingRequests();
                    int selected = selector.select(SELECT_TIMEOUT_MS);
                    // A wakeup from start() ends the select early; skipping the work then lets the
                    // loop condition stop the loop.
                    if (!shutdownRequested) {
                        LOG.trace("select returned: " + selected);
                        if (selected > 0) {
                            processSelectedKeys();
                        }
                        // Runs on every pass, including passes where select timed out with no
                        // ready keys.
                        sendHeartbeats();
                    }
                } catch (IOException e) {
                    // Errors are logged and the loop continues, so one failing operation does not
                    // stop the manager.
                    LOG.error("error in run loop", e);
                }
            }
            if (shutdownRequested) {
                LOG.info("graceful shutdown of connection manager");
            } else {
                LOG.error("shutdown of connection manager due to closed selector!");
            }
            // Cleanup happens on the loop thread for both a requested shutdown and a closed
            // selector.
            closeAll();
        } else {
            throw new RuntimeException(
                    "init(...) must be called successfully before starting ConnectionManager");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        // Sets the shutdown flag, wakes a select that may be blocked for up to a second, then
        // waits until run has finished closeAll.
        shutdownRequested = true;
        selector.wakeup();
        ThreadUtils.joinUninterruptibly(thread);
    }

    /**
     * Closes the listening socket, then each connection, which posts lost-connection events, then
     * the selector, and finally drops queued requests and all observers.
     */
    private void closeAll() {
        if (serverChannel != null) {
            try {
                serverChannel.close();
            } catch (IOException e) {
                LOG.debug("error on closing server channel", e);
            }
        }
        for (ChannelHandle connHandle : connections) {
            closeConnection(connHandle);
        }
        try {
            selector.close();
        } catch (IOException e) {
            LOG.error("error on closing selector", e);
        }
        pendingRequests.clear();
        statusQueue.clearObservers();
        packetInbox.clearObservers();
    }

    @Override
    public void finalize() {
        closeAll();
    }

    private void sendHeartbeats() {
        // For example, with lastHeartbeat at 10000 and the clock at 12001, the difference of 2001
        // exceeds 2000 and heartbeats are sent.
        if (System.currentTimeMillis() - lastHeartbeat > HEARTBEAT_INTERVAL_MS) {
            // Encoded once per round; each peer gets a duplicate that shares the bytes but has its
            // own position, so partial writes to one peer do not affect another.
            ByteBuffer heartbeat =
                    PacketCodec.encode(new TimestampUpdate(ApplicationState.getDeviceId()));
            for (PeerAddress peer : connections.getPeers()) {
                // Each send queues an interest change, which takes effect at the start of the next
                // pass.
                send(peer, heartbeat.duplicate());
                heartbeat.rewind();
            }
            lastHeartbeat = System.currentTimeMillis();
        }
    }

    private void processSelectedKeys() throws IOException {
        Set<SelectionKey> teh = selector.selectedKeys();
        Iterator<SelectionKey> iter = teh.iterator();
        while (iter.hasNext()) {
            SelectionKey key = iter.next();
            // The selector never removes handled keys from its selected set, so without this
            // removal the same key would be processed again on the next pass.
            iter.remove();

            // A key can become invalid between select and here, for example when its connection
            // was closed earlier in this same pass.
            if (!key.isValid()) {
                LOG.warn("invalid key found");
                closeInvalidKey(key);
                continue;
            }

            // Only one readiness is handled per key and pass; a key that is both readable and
            // writable is read now and written on a later pass.
            if (key.isAcceptable()) {
                handleAccept(key);
            } else if (key.isReadable()) {
                handleRead(key);
            } else if (key.isWritable()) {
                handleWrite(key);
            } else {
                LOG.warn("unknown key: " + OP_NAMES.get(key.readyOps()));
            }
        }
    }

    private void processPendingRequests() throws ClosedChannelException {
        while (true) {
            ConnectionContext r = null;

            // The lock is held only while taking one request, so enqueueing threads are not
            // blocked during registration.
            synchronized (pendingRequests) {
                if (pendingRequests.size() > 0) {
                    r = pendingRequests.remove(0);
                }
            }

            if (r == null) {
                break;
            }

            switch (r.type) {
                case 0: // register a new channel
                    // Callers always queue type 0 with OP_READ, so new channels start by waiting
                    // for input.
                    SelectionKey key = r.channel.register(selector, r.state);
                    SocketAddress addr = r.channel.socket().getRemoteSocketAddress();
                    PeerAddress host = new PeerAddress((InetSocketAddress) addr, false);
                    connections.addChannel(new ChannelHandle(host, r.channel, key));
                    LOG.info("registered channel to " + host + ", op=" + OP_NAMES.get(r.state));
                    // The peer is added to connections before the event is posted, so listeners
                    // reacting to it can already send to that host.
                    statusQueue.postNewConnection(this, host);
                    break;
                case 1: // change the interest set of a registered channel
                    key = r.channel.keyFor(selector);
                    if (key != null) {
                        if (key.isValid()) {
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("change key from " + OP_NAMES.get(key.interestOps()) +
                                        " to " + OP_NAMES.get(r.state));
                            }
                            // Replaces the whole interest set, so setting OP_WRITE stops read
                            // events until handleWrite switches back to OP_READ.
                            changeInterestOps(key, r.state);
                        } else {
                            LOG.debug("cannot change key's interestOps as key is invalid");
                            closeInvalidKey(key);
                        }
                    } else {
                        LOG.error("could not change interestOps as key == null");
                    }
                    break;
                default:
                    LOG.error("unknown HandleRequest action");
            }

            // The loop repeats until the queue is empty, so requests added while one was processed
            // are handled in the same pass.
            if (!(pendingRequests.size() > 0)) {
                break;
            }
        }
        LOG.trace("requests pending after processing: " + pendingRequests.size());
    }

    /**
     * For a socket channel, removes and closes its connection and posts a lost-connection event; a
     * listening channel is only logged. The key is cancelled in both cases.
     */
    private void closeInvalidKey(SelectionKey key) {
        SelectableChannel ch = key.channel();

        if (ch instanceof SocketChannel) {
            ChannelHandle connHandle = connections.findByKey(key);
            if (connHandle != null) {
                closeConnection(connHandle);
            } else {
                LOG.debug("no connection exists for invalid key");
            }
        }
        if (ch instanceof ServerSocketChannel) {
            LOG.error("server socket became invalid -> no server at the moment");
        }

        key.cancel();
    }

    /**
     * Returns true when the interest set was changed; a cancelled key instead leads to its
     * connection being closed.
     */
    private boolean changeInterestOps(SelectionKey key, int newOps) {
        boolean result = false;
        try {
            key.interestOps(newOps);
            result = true;
        } catch (CancelledKeyException e) {
            LOG.debug("key has been cancelled causing exception");
            closeInvalidKey(key);
        }
        return result;
    }

    private void removeConnection(ChannelHandle connHandle) {
        connections.removeChannel(connHandle);
        // The peer is taken from the handle, so the event names the host even after the handle is
        // removed.
        statusQueue.postLostConnection(this, connHandle.getPeer());
    }

    /**
     * Writes queued buffers in FIFO order. When the socket buffer fills, the partly written buffer
     * stays at the head with its position advanced, so the next writable event resumes exactly
     * there.
     */
    private void handleWrite(SelectionKey key) {
        ChannelHandle connHandle = connections.findByKey(key);
        List<ByteBuffer> bbList = connHandle.getBuffers();
        // The same lock that send uses, so no buffer is appended while the queue is being drained
        // or checked for emptiness.
        synchronized (bbList) {
            LOG.debug("queue size: " + bbList.size());
            SocketChannel ch = (SocketChannel) key.channel();

            while (!bbList.isEmpty()) {
                ByteBuffer bb = bbList.get(0);
                int written = 0;
                boolean error = false;
                try {
                    written = ch.write(bb);
                } catch (IOException e) {
                    LOG.info("error while writing to socket", e);
                    error = true;
                }

                if (error) {
                    closeConnection(connHandle);
                    break;
                } else {
                    // Leftover bytes mean the socket accepts no more now; writing later buffers
                    // first would reorder the stream.
                    if (bb.hasRemaining()) {
                        LOG.debug(
                                "socket filled up with data... (written to channel: " + written +
                                        ")");
                        break;
                    } else {
                        bbList.remove(0);
                        LOG.debug("bytes written to channel: " + written);
                    }
                }
            }

            // While any data remains the interest stays OP_WRITE; once the queue is empty, the
            // channel goes back to waiting for input.
            if (bbList.isEmpty()) {
                // no more data; stop watching for writable sockets
                LOG.debug("set key to READ after written to it");
                changeInterestOps(key, SelectionKey.OP_READ);
            }
        }
    }

    private void handleRead(SelectionKey key) {
        boolean error = false;

        ChannelHandle connHandle = connections.findByKey(key);

        assert (key.channel() == connHandle.getChannel());

        // A fresh buffer is used for each read; the codec copies the bytes into its own buffer, so
        // nothing refers to this one afterwards.
        ByteBuffer bb = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
        int readCount = 0;
        try {
            readCount = connHandle.getChannel().read(bb);
            LOG.debug("read bytes from channel: " + readCount);

            // A count of -1 means the peer ended the stream, which is treated like a read failure
            // and closes the connection.
            if (readCount == -1) {
                error = true;
            }

        } catch (IOException e) {
            LOG.info("error while reading from socket: " + e.getMessage());
            error = true;
        }

        if (error) {
            closeConnection(connHandle);

        } else if (readCount > 0) {
            bb.flip();
            PacketCodec reader = connHandle.getReader();
            // The codec is per connection and keeps incomplete packets between reads. For example,
            // if 12 bytes of a 20-byte packet arrive first, this call returns an empty list, and
            // the read with the last 8 bytes returns the packet.
            List<DataUpdate> packets = reader.decode(bb);
            List<DataUpdate> filtered = filterHeartbeats(packets);
            if (filtered.size() > 0) {
                LOG.trace("received " + filtered.size() + " updates (not hearbeats)");
                ReceivedUpdates msg = new ReceivedUpdates(filtered, connHandle.getPeer());
                // With no listener registered, the decoded updates are dropped rather than queued.
                if (packetInbox.countObservers() > 0) {
                    packetInbox.enqueue(msg);
                }
            } else {
                // Also reached when no packet was completed at all; the count is then 0.
                LOG.trace("received " + (packets.size() - filtered.size()) +
                        " heartbeat(s) from " + connHandle.getPeer().hostAddress);
            }
            LOG.debug("handled read");
        }
    }

    /**
     * Keeps every update that is not a TimestampUpdate, in its original order; heartbeats only
     * keep the link alive and are never forwarded.
     */
    private static List<DataUpdate> filterHeartbeats(List<DataUpdate> input) {
        List<DataUpdate> result = new ArrayList<DataUpdate>();
        for (int i=0; i<input.size(); i++) {
            DataUpdate update = input.get(i);
            if (!(update instanceof TimestampUpdate)) {
                result.add(update);
            }
        }
        return result;
    }

    private void closeConnection(ChannelHandle connHandle) {
        logOpenKeys();
        // The connection is removed and the lost-connection event posted before the channel is
        // closed, so later lookups no longer find a handle that is being closed.
        removeConnection(connHandle);
        if (!connHandle.close()) {
            LOG.info("error while closing connection: " + connHandle.getPeer());
        }
        logOpenKeys();
        LOG.info("closed connection to " + connHandle.getPeer());
    }

    private void logOpenKeys() {
        // Builds the key listing only when trace logging is on, so it costs nothing otherwise.
        if (LOG.isTraceEnabled()) {
            StringBuilder builder = new StringBuilder("current keys: ");
            Set<SelectionKey> keys = selector.keys();
            for (SelectionKey k : keys) {
                SelectableChannel ch = k.channel();
                String valid;
                if (k.isValid()) {
                    valid = "(valid): ";
                } else {
                    valid = "(invalid): ";
                }
                if (ch instanceof SocketChannel) {
                    SocketChannel sc = (SocketChannel) ch;
                    builder.append("sc key ").append(valid);
                    builder.append(sc.socket().getInetAddress());
                } else if (ch instanceof ServerSocketChannel) {
                    ServerSocketChannel ssc = (ServerSocketChannel) ch;
                    builder.append("ssc key ").append(valid);
                    builder.append(ssc.socket().getInetAddress());
                } else {
                    builder.append("unexpected channel: " + ch.getClass().getName());
                }
                builder.append(", ");
            }
            LOG.trace(builder);
        }
    }

    private void handleAccept(SelectionKey key) throws IOException {
        ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
        // A non-blocking accept returns null when no connection is pending at this moment.
        SocketChannel sc = ssc.accept();
        if (sc != null) {

            // The accepted channel is registered through the request queue like an outgoing one,
            // so it is registered at the start of the next pass.
            sc.configureBlocking(false);
            // action 0: register the channel
            enqueueRequest(new ConnectionContext(this, 0,
                    SelectionKey.OP_READ, sc));
            LOG.debug("handled accept");
        } else {
            LOG.debug("accept() returned null instead of a channel");
        }
    }

    private void enqueueRequest(ConnectionContext request) {
        pendingRequests.add(request);
        // Makes a select that is blocked, or the next one, return at once, so the request is not
        // delayed by up to SELECT_TIMEOUT_MS.
        selector.wakeup();
    }

}
