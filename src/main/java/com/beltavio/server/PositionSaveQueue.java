package com.beltavio.server;

import at.ixdavan.bauinf.forwarder.updates.GlobalPositionUpdate;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.QueueProcessor;

import com.beltavio.db.H2Database;
import com.beltavio.db.data.Position;

import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Saves incoming position batches to the database on the queue's own thread. Positions that
 * already exist for the same identity and timestamp are skipped. Successes and failures are counted
 * for a periodic log.
 */
public class PositionSaveQueue extends QueueProcessor<List<GlobalPositionUpdate>> {
    private static final Logger LOG = Logger.getLogger(PositionSaveQueue.class);
    /**
     * The statistics task runs once every 60 seconds on a daemon timer.
     */
    static final long SAVE_PERIOD = ApplicationState.toMillis(60.0);

    private final H2Database database;
    private final PositionSaveStatistics statistics;
    private final Timer timer;


    /**
     * Creates a new <code>PositionSaveQueue</code> instance.
     * 
     * @param database the database the positions are saved to
     */
    public PositionSaveQueue(H2Database database) {
        super();
        this.database = database;
        statistics = new PositionSaveStatistics();
        timer = new Timer("Position Save Statistics", true);
        timer.schedule(statistics, SAVE_PERIOD, SAVE_PERIOD);
    }


    @Override
    protected void process(List<GlobalPositionUpdate> positions) {
        int failCount = 0;
        for (GlobalPositionUpdate posUpdate : positions) {
            UUID uuid = posUpdate.getUuid();
            TimestampedPosition position = posUpdate.getPosition();

            // Duplicates are found by identity and the timestamp in milliseconds, as stored.
            if (Position.findByIdentityAndTimestamp(database, uuid, ApplicationState
                    .toMillis(position.timestamp)) == null) {
                Position posToInsert = new Position(uuid, position.timestamp, position.getGlobal());

                boolean saved = false;
                try {
                    saved = posToInsert.save(database);
                } catch (SQLException e) {
                    LOG.error("could not saved position update to database: " + posUpdate, e);
                }

                if (saved) {
                    statistics.recordSuccess(posToInsert);
                } else {
                    statistics.recordFailure(posToInsert);
                    LOG.error("could not saved position update to database: " + posUpdate);
                    failCount++;
                }
            } else {
                LOG.info("position already exists in database: " + posUpdate);
            }
        }

        // Positions skipped as duplicates are counted here as saved.
        LOG.debug("saved " + (positions.size() - failCount) + " position updates successfully, failures: " +
                        failCount);
    }


    @Override
    protected void onShutdown() {
        timer.cancel();
    }
}
