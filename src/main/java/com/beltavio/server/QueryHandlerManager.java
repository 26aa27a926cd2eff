/*
 * Starts and tracks the handlers for position queries. Each query gets a new QueryHandler on its
 * own daemon thread and stays in a shared set until the handler reports that it has finished.
 * shutdownAll() only raises each handler's stop flag and does not wait for the threads.
 */
package com.beltavio.server;

import at.ixdavan.bauinf.comm.ConnectionService;
import at.ixdavan.bauinf.comm.PeerAddress;

import com.beltavio.db.H2Database;
import com.beltavio.db.query.LatLonTimePositionQuery2d;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class QueryHandlerManager {
    private static final Logger LOG = Logger.getLogger(QueryHandlerManager.class);

    /**
     * A synchronized set guards single calls, but iterating it needs an explicit lock on the set,
     * which shutdownAll and handlerFinished take.
     */
    private final Set<QueryHandler> handlers = Collections.synchronizedSet(new HashSet<>());

    /**
     * Counts every handler ever started and is never decremented; it only numbers the log lines.
     */
    private int handlerCount = 0;

    private final H2Database database;
    private final ConnectionService sender;


    public QueryHandlerManager(H2Database database, ConnectionService sender) {
        this.database = database;
        this.sender = sender;
    }


    public synchronized void startHandler(LatLonTimePositionQuery2d query, PeerAddress connection) {
        handlerCount++;

        QueryHandler handler = new QueryHandler(query, connection, this, database, sender);
        handlers.add(handler);

        Thread queryHandlerThread = new Thread(handler, "query handler for " + connection.socketAddress);
        // Daemon threads let the JVM exit while handlers are still sending.
        queryHandlerThread.setDaemon(true);
        queryHandlerThread.start();

        LOG.info("started query handler #" + handlerCount + " for " + connection.socketAddress + " query: " +
                        query);
    }


    public void handlerFinished(QueryHandler handler) {
        if (handler.isRunning()) {
            throw new IllegalStateException("completed handlers must no longer be running");
        }

        synchronized (handlers) {
            boolean removed = handlers.remove(handler);
            LOG.debug("removed query handler from being managed: " + removed);
        }
    }


    public void shutdownAll() {
        synchronized (handlers) {
            for (QueryHandler handler : handlers) {
                handler.shutdown();
            }
        }
    }
}
