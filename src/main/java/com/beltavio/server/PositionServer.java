/*
 * Runs the position server. start() reads the "General" configuration, opens the database, and
 * creates the network manager, save queue and query handler manager before it starts the network
 * loop. Incoming updates arrive through onUpdates. Position updates from one call are enqueued as
 * a single batch. Each position query gets its own handler thread, and an empty payload is
 * answered with the server's position limit. stop() releases whatever start() managed to create,
 * so it is used both for cleanup after a failed start and for normal shutdown.
 */
package com.beltavio.server;

import at.ixdavan.bauinf.comm.ConnectionControl;
import at.ixdavan.bauinf.comm.ThreadedConnectionManager;
import at.ixdavan.bauinf.comm.ConnectionStatusListener;
import at.ixdavan.bauinf.comm.PacketCodec;
import at.ixdavan.bauinf.comm.PeerAddress;
import at.ixdavan.bauinf.comm.UpdateListener;
import at.ixdavan.bauinf.db.LocalIdentifier;
import at.ixdavan.bauinf.io.ConfigLoader;
import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.EmptyPayload;
import at.ixdavan.bauinf.forwarder.updates.GlobalPositionUpdate;
import at.ixdavan.bauinf.forwarder.updates.IntPayload;
import at.ixdavan.bauinf.forwarder.updates.PositionQueryUpdate;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Configuration;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.db.H2Database;
import com.beltavio.db.query.LatLonTimePositionQuery2d;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PositionServer implements ConnectionStatusListener, UpdateListener {
    private static final Logger LOG = Logger.getLogger(PositionServer.class);
    private H2Database database;
    private ThreadedConnectionManager server;
    private PositionSaveQueue saveQueue;
    private QueryHandlerManager handlerManager;
    /**
     * Set only by start(); it stays false when the network loop did not start or an exception
     * occurred.
     */
    boolean running = false;


    /**
     * Loads the configuration from the arguments (<code>key=value</code>, see {@link ConfigLoader})
     * and runs the server until the process ends.
     */
    public static void main(String[] args) throws InterruptedException {
        new ConfigLoader(args);
        PositionServer server = new PositionServer();
        if (server.start()) {
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            // A thread joining itself never returns, so main blocks until the JVM exits, and the
            // shutdown hook then runs stop().
            Thread.currentThread().join();
        }
    }


    public boolean start() {
        Configuration configuration = ConfigRegistry.getConfig("General");
        // The same directory supplies both the device id and the database location.
        String dbPath = configuration.getProperty("db_install_dir", "");

        // use the local identifier of the database directory as device id
        ApplicationState.setDeviceId(new LocalIdentifier(dbPath).getUuid());

        try {
            database = H2Database.open(new File(dbPath), "position-database");

            //setup network
            // Port the server listens on
            InetSocketAddress inetSocketAddress = new InetSocketAddress(configuration.getInt("network_port", 2222));
            server = new ThreadedConnectionManager(inetSocketAddress);
            saveQueue = new PositionSaveQueue(database);
            saveQueue.start("incoming position save queue");

            // Handlers send through the network manager, which is passed in as their
            // ConnectionService.
            handlerManager = new QueryHandlerManager(database, server);

            server.addListener(this);
            server.addConnectionListener(this);
            // startLoop reports whether the network loop started. The save queue and handler
            // manager are created before it, so on failure stop() cleans up all of them.
            running = server.startLoop();

            if (!running) {
                this.stop(); //cleanup
            }
        } catch (Exception e) {
            LOG.fatal("could not start position repository server", e);
            this.stop(); //cleanup
        }


        return running;
    }


    public boolean isRunning() {
        return running;
    }


    /**
     * Each resource is null-checked because start() may fail partway. The database is closed last
     * because the save queue and the query handlers still use it while they wind down.
     */
    public void stop() {
        if (saveQueue != null) {
            saveQueue.shutdown();
        }

        if (handlerManager != null) {
            handlerManager.shutdownAll();
        }

        if (server != null) {
            server.stop();
        }

        if (database != null) {
            database.close();
        }
    }


    @Override
    public void onUpdates(List<DataUpdate> updates, PeerAddress fromAddress) {
        // All positions from one call go into a single list, which the save queue takes as one
        // item, while queries and info requests are acted on immediately in message order.
        List<GlobalPositionUpdate> positions = new ArrayList<>();
        for (DataUpdate dataUpdate : updates) {
            if (dataUpdate instanceof GlobalPositionUpdate) {
                positions.add((GlobalPositionUpdate) dataUpdate);
            } else if (dataUpdate instanceof PositionQueryUpdate) {
                LatLonTimePositionQuery2d query = ((PositionQueryUpdate) dataUpdate).getQuery();
                handlerManager.startHandler(query, fromAddress);
            } else if (dataUpdate instanceof EmptyPayload) {
                sendServerInfo(fromAddress);
            } else {
                LOG.info("unknown message (" + dataUpdate.getClass().getName() + ") received from " +
                                fromAddress.socketAddress);
            }
        }

        // Empty batches are not enqueued, so messages carrying only queries or info requests never
        // reach the save thread.
        if (positions.size() > 0) {
            saveQueue.enqueue(positions);
        }
    }


    private void sendServerInfo(PeerAddress peer) {
        ByteBuffer encoded = PacketCodec.encode(
                new IntPayload(LatLonTimePositionQuery2d.maxPositionsLimit));
        server.send(peer, encoded);
    }


    @Override
    public void onConnected(PeerAddress peer, ConnectionControl control) {
        LOG.info("new connection available to host: " + peer);
    }


    @Override
    public void onConnectionLost(PeerAddress peer, ConnectionControl control) {
        LOG.info("lost connection to host: " + peer);
    }
}
