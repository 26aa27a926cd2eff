/*
 * Collects the positions the save queue stored or failed to store and logs a summary each time the
 * timer runs it. The record methods and run() all lock this object, so the save thread's additions
 * never interleave with a report that reads and then clears the lists. A run with records logs
 * counts, or a per-identity breakdown when the logger is below INFO, and starts a new window. A
 * run without records stays silent until a full report interval has passed, then logs that nothing
 * arrived.
 */
package com.beltavio.server;

import com.beltavio.db.data.Position;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class PositionSaveStatistics extends TimerTask {
    private static final long MILLIS_PER_SECOND = 1000;
    private static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    private static final Logger LOG = Logger.getLogger(PositionSaveStatistics.class);
    /**
     * A "no message received" line needs 360 save periods without any records, so a quiet server
     * logs far less often than one that saves positions.
     */
    private static final long REPORT_INTERVAL = 360 * PositionSaveQueue.SAVE_PERIOD;
    private static final DecimalFormat SECONDS_FORMAT = new DecimalFormat("#0.##");

    private final List<Position> successes = new ArrayList<Position>();
    private final List<Position> failures = new ArrayList<Position>();

    /**
     * Start of the window being reported; it only moves forward when something is logged, so a
     * quiet window keeps growing until the interval check at 157 fires.
     */
    private long lastReportTime;


    PositionSaveStatistics() {
        this.lastReportTime = System.currentTimeMillis();
    }


    public synchronized void recordSuccess(Position position) {
        successes.add(position);
    }


    public synchronized void recordFailure(Position posToInsert) {
        failures.add(posToInsert);
    }


    @Override
    public void run() {
        synchronized (this) {
            long reportTime = System.currentTimeMillis();
            long timeRange = reportTime - lastReportTime;

            // The lists are cleared and the window reset only here, so the logged counts always
            // cover exactly the time since the previous logged report.
            if ((successes.size() > 0) || (failures.size() > 0)) {
                //write at every run either success+fails count or complete list of users
                if (LOG.getEffectiveLevel().isGreaterOrEqual(Level.INFO)) {
                    String message = "position saving statistics for the last " + formatDuration(timeRange) +
                                    ": ";
                    message += successes.size() + "/" + failures.size() + " (success/failed)";
                    LOG.info(message);
                } else {
                    // Reached only when the effective level is below INFO, such as DEBUG; the
                    // per-identity report is still logged at INFO.
                    String message = buildReport(successes, failures, timeRange);
                    LOG.info(message);
                }

                successes.clear();
                failures.clear();
                lastReportTime = reportTime;
            } else if (timeRange >= REPORT_INTERVAL) {
                LOG.info("position saving statistics for the last " + formatDuration(timeRange) +
                                ": no message received.");
                lastReportTime = reportTime;
            }
        }
    }


    /**
     * Calculates a human readable string for the given duration.
     * E.g. 6 seconds are formatted to "6sec".
     * 
     * @param duration the duration in milliseconds
     * @return the human readable duration
     */
    private static String formatDuration(long duration) {
        // Example: 3,725,000 ms gives 1 h, 2 min and 5 s, printed as "1h 2min" because seconds are
        // dropped once hours are shown.
        long hours = duration / MILLIS_PER_HOUR;
        long minutes = (duration % MILLIS_PER_HOUR) / MILLIS_PER_MINUTE;
        long seconds = (duration % MILLIS_PER_MINUTE) / MILLIS_PER_SECOND;

        StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            builder.append(hours).append("h ");
            if (minutes > 0) {
                builder.append(minutes).append("min");
            }
        } else if (minutes > 0) {
            // Example: 65,000 ms prints "1min 5s"; an exact 60,000 ms prints "1min " with the
            // trailing space.
            builder.append(minutes).append("min ");
            if (seconds > 0) {
                builder.append(seconds).append("s");
            }
        } else {
            // Under a minute the fraction is kept: 6,500 ms prints "6.5sec" and 0 ms prints
            // "0sec".
            double secondsD = (duration % MILLIS_PER_MINUTE) / (double) MILLIS_PER_SECOND;
            builder.append(SECONDS_FORMAT.format(secondsD)).append("sec");
        }

        return builder.toString();
    }


    private static String buildReport(List<Position> successes, List<Position> failures,
                                      long timeRange) {
        // run() only calls this with at least one record, so the user set below is never empty and
        // trimming the last two characters always removes a real ", ".
        assert successes.size() > 0 || failures.size() > 0;
        Map<UUID, Integer> successesPerUser = countByUuid(successes);
        Map<UUID, Integer> failuresPerUser = countByUuid(failures);

        // Union of identities seen in either list; HashSet iteration gives no fixed order, so
        // users can appear in any order in the report.
        Set<UUID> users = new HashSet<UUID>(successesPerUser.keySet());
        users.addAll(failuresPerUser.keySet());
        StringBuilder builder =
                        new StringBuilder("position saving statistics for the last ").append(formatDuration(timeRange))
                                        .append(" (success/failed): ");
        for (UUID user : users) {
            builder.append(user).append(' ');
            builder.append(countFor(successesPerUser, user)).append('/').append(countFor(
                            failuresPerUser, user));
            builder.append(", ");
        }
        builder.setLength(builder.length() - 2); // remove last comma

        return builder.toString();
    }


    private static int countFor(Map<UUID, Integer> countPerUser, UUID user) {
        Integer numberOfSuccesses = countPerUser.get(user);
        // An identity that only failed has no success entry, so the missing count becomes 0, as in
        // "id 0/3".
        return numberOfSuccesses == null ? 0 : numberOfSuccesses;
    }


    private static Map<UUID, Integer> countByUuid(List<Position> positions) {
        // Example: positions with identities A, A, B give {A=2, B=1}.
        Map<UUID, Integer> countPerUser = new HashMap<UUID, Integer>();
        for (Position position : positions) {
            UUID uuid = position.getIdentity();

            Integer count = countPerUser.get(uuid);
            if (count == null) {
                countPerUser.put(uuid, 1);
            } else {
                countPerUser.put(uuid, count + 1);
            }
        }

        return countPerUser;
    }

}
