/*
 * Answers one position query on its own thread. It counts the matching positions and sends the
 * count back, negated when it exceeds the query's maximum. When the query asks for data, it then
 * loads the positions, trims them to a limit and sends them in batches of up to 100. Shutdown is
 * only a flag that is checked between steps, so a handler stops at the next check rather than in
 * the middle of a send. Whatever happens, the handler clears its running state and removes itself
 * from the manager when it ends.
 */
package com.beltavio.server;

import at.ixdavan.bauinf.comm.ConnectionService;
import at.ixdavan.bauinf.comm.PacketCodec;
import at.ixdavan.bauinf.comm.PeerAddress;
import at.ixdavan.bauinf.forwarder.updates.GlobalPositionUpdate;
import at.ixdavan.bauinf.forwarder.updates.TileQueryUpdate;
import at.ixdavan.bauinf.utils.ApplicationState;

import com.beltavio.db.H2Database;
import com.beltavio.db.data.Position;
import com.beltavio.db.query.LatLonTimePositionQuery2d;
import com.beltavio.db.query.LatLonTimePositionQuery2d.Flag;
import com.beltavio.db.query.QueryPositionCount;
import com.beltavio.db.query.TileQuery;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.log4j.Logger;

public class QueryHandler implements Runnable {
    private static final Logger LOG = Logger.getLogger(QueryHandler.class);
    private static final int MAX_BATCH_SIZE = 100;

    /**
     * Set from another thread by shutdown() and polled in run(); it is never reset, so a handler
     * cannot be resumed.
     */
    private boolean shutdownRequested = false;

    private boolean running = false;
    private final LatLonTimePositionQuery2d query;
    private final PeerAddress connection;
    private final QueryHandlerManager manager;
    private final H2Database database;
    private final ConnectionService sender;


    public QueryHandler(LatLonTimePositionQuery2d query, PeerAddress connection, QueryHandlerManager manager,
                        H2Database database, ConnectionService sender) {
        this.query = query;
        this.connection = connection;
        this.manager = manager;
        this.database = database;
        this.sender = sender;
    }


    public void shutdown() {
        shutdownRequested = true;
    }


    public boolean isRunning() {
        return running;
    }


    @Override
    public void run() {
        running = true;
        try {

        int positionCount = Position.countByQuery(database, query);
        // The query maximum only applies when it is positive. Example: maximum 50 and 120 matches
        // give limitPositions true and a response count of -120, while maximum 0 and 120 matches
        // give 120.
        boolean limitPositions = query.getMaxPositions() > 0 && positionCount > query.getMaxPositions();
        // a negative count in the response means more positions are available than the query allows
        int responseCount = limitPositions ? -positionCount : positionCount;

        QueryPositionCount response = new QueryPositionCount(query.getQueryId(), responseCount);

        if (!shutdownRequested) {
            boolean responseCompleted = sendResponse(response);
            if (responseCompleted) {
                LOG.info("sent response: " + response);
                // only send positions if any exist and they are requested;
                // with DO_NOT_CUT nothing is sent when there are more positions than the query allows
                boolean sendResponseData = true;
                // Data is skipped when nothing matched, when the query did not set
                // WITH_RESPONSE_DATA, or when DO_NOT_CUT is set and the result would have to be
                // cut.
                if (positionCount <= 0 || !query.hasFlag(Flag.WITH_RESPONSE_DATA) ||
                        (query.hasFlag(Flag.DO_NOT_CUT) && limitPositions)) {
                    LOG.info("do not send data after sending response: " + response);
                    sendResponseData = false;
                }

                if (sendResponseData) {
                    List<Position> positions = Position.findByQuery(database, query);
                    if (!shutdownRequested && !positions.isEmpty()) {
                        // Example: with 120 positions and a query maximum of 50, at most 50 are
                        // kept. With maximum 0, the implementation limit applies, so a list longer
                        // than that limit is cut to it.
                        int maxPositions = limitPositions(positions);
                        // only send maxPositions
                        if (maxPositions < positions.size()) {
                            // Clearing the subList view removes the tail from positions itself, so
                            // later size() calls and the batch loop see only the kept entries.
                            positions.subList(maxPositions, positions.size()).clear();
                        }

                        int firstIdx = 0;
                        while (true) {
                            // send as many position updates as possible in one batch
                            int end = Math.min(firstIdx + MAX_BATCH_SIZE, positions.size());
                            boolean positionsSent = sendPositionBatch(positions, firstIdx, end);

                            // next batch starts where previous ended
                            firstIdx = end;
                            if (!shutdownRequested) {
                                Thread.yield();
                            }

                            // leave if end of position list is reached or (can happen) sending is not possible
                            if (!positionsSent || shutdownRequested || end >= positions.size()) {
                                logSendResult(positions.size(), end, positionsSent);
                                break;
                            }
                        }
                    }
                }
            } else {
                LOG.error("sending response seems not possible, finish handling query and response: " +
                                query + " " + response);
            }
        }

        } finally {
        // Running is cleared before the manager is told, because handlerFinished throws if the
        // handler still reports running. Doing both in finally removes the handler from the
        // manager even when a database call throws.
        running = false;
        manager.handlerFinished(this);
        }
        if (shutdownRequested) {
            LOG.info("shutdown completed for handler serving " + connection.socketAddress + " query: " + query);
        } else {
            LOG.info("finished serving " + connection.socketAddress + " query: " + query);
        }
    }


    private void logSendResult(int allPositionCount, int sentCount, boolean positionsSent) {
        String allPositionsSentReason = sentCount + " of " + allPositionCount + " positions";
        if (sentCount >= allPositionCount && positionsSent) {
            LOG.info("completed sending " + allPositionsSentReason);
        } else {
            // "sending failed" takes precedence: a failed send is reported as such even when
            // shutdown was also requested.
            String reason = positionsSent ? (shutdownRequested ? "shutdown" : "unknown") : "sending failed";
            LOG.info("aborted sending positions, sent " + allPositionsSentReason + " (reason: " + reason + ")");
        }
    }


    private int limitPositions(List<Position> positions) {
        int maxPositions = LatLonTimePositionQuery2d.maxPositionsLimit;
        // The query maximum is used only when it is positive and smaller than the list. It is then
        // still capped at the implementation limit, so the result never exceeds maxPositionsLimit.
        if (query.getMaxPositions() > 0 && query.getMaxPositions() < positions.size()) {
            maxPositions = query.getMaxPositions();
            if (maxPositions > LatLonTimePositionQuery2d.maxPositionsLimit) {
                maxPositions = LatLonTimePositionQuery2d.maxPositionsLimit;
                LOG.info("ignore maxPositions from query (" + query.getMaxPositions() +
                                ") in favor of implementation limit (" + maxPositions + ")");
            } else {
                LOG.debug("limit number of sent positions to " + maxPositions + " according to " +
                                "maxPositions of query: " + query);
            }
        }
        return maxPositions;
    }


    private boolean sendPositionBatch(List<Position> positions, int firstIdx, int end) {
        ByteBuffer positionsToSend = null;
        for (int idx = firstIdx; idx < end; idx++) {
            Position pos = positions.get(idx);
            GlobalPositionUpdate update = new GlobalPositionUpdate(pos.getIdentity(), pos.getTimeSeconds(),
                                                                   pos.getLocation());

            if (positionsToSend == null) {
                // one buffer for all positions
                positionsToSend = ByteBuffer.allocate((end - firstIdx) * PacketCodec.lengthOf(update));
            }

            PacketCodec.encodeInto(positionsToSend, update);
        }

        // prepare for reading
        positionsToSend.flip();

        // send batch of positions
        return sender.send(connection, positionsToSend);
    }


    /**
     * Sends the query id and the count as the two ints of a TileQueryUpdate tagged with this
     * server's device id. Returns whether the send succeeded.
     */
    private boolean sendResponse(QueryPositionCount response) {

        ByteBuffer buffer = PacketCodec.encode(new TileQueryUpdate(ApplicationState.getDeviceId(),
                new TileQuery(response.getQueryId(), response.getPositionsInResult())));
        return sender.send(connection, buffer);
    }
}
