/*
 * Stores four positions of two identities in a database file in a temporary folder and checks what
 * region-and-time queries find in it. One query object is reused: its region and time range stay
 * fixed while its selection strategy is switched from all matching positions, newest first, to the
 * newest matching position per identity. Counts come from countByQuery and rows from findByQuery.
 * The database is closed in finally, so it is closed even when an assertion fails.
 */
package com.beltavio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.io.ConfigLoader;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.db.data.Position;
import com.beltavio.db.query.LatLonTimePositionQuery2d;
import com.beltavio.db.query.LatLonTimePositionQuery2d.SelectionStrategy;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The position database: positions are saved and found again by region and time.
 */
public class H2DatabaseTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void positionsAreFoundByRegionAndTime() throws Exception {
        // The loader is built and dropped before the database is opened; only its constructor
        // runs.
        new ConfigLoader(new String[0]);
        H2Database db = H2Database.open(dir.getRoot(), "position-database");
        try {
            // open is expected to create the file at once, named after the given name plus .h2.db,
            // in the folder root.
            assertTrue(new File(dir.getRoot(), "position-database.h2.db").exists());
            UUID first = UUID.randomUUID();
            UUID second = UUID.randomUUID();
            // Times are passed in seconds: the 200 below comes back as 200000 ms.
            assertTrue(new Position(first, 100, new UtmCoordinate(48.20, 16.37)).save(db));
            assertTrue(new Position(first, 200, new UtmCoordinate(48.21, 16.38)).save(db));
            assertTrue(new Position(second, 150, new UtmCoordinate(48.22, 16.39)).save(db));
            // At 47.00, 15.00 this one lies outside the region queried below, so it is in no
            // result.
            assertTrue(new Position(second, 160, new UtmCoordinate(47.00, 15.00)).save(db));

            LatLonTimePositionQuery2d query = new LatLonTimePositionQuery2d(1);
            query.setLatLonRange(new UtmCoordinate(48.0, 16.0), new UtmCoordinate(48.5, 16.5));
            // 0 to 300000 ms is 0 to 300 s, so every stored time from 100 to 200 s lies inside.
            query.setTimeRange(new Date(0), new Date(300000));
            query.setSelectionStrategy(SelectionStrategy.ALL_POSITIONS_MATCHING_REGION_AND_TIME_NEWEST_FIRST);
            // Three of the four positions lie in latitude 48.0 to 48.5 and longitude 16.0 to 16.5.
            assertEquals(3, Position.countByQuery(db, query));
            List<Position> all = Position.findByQuery(db, query);
            assertEquals(200000L, all.get(0).getTimestamp().getTime());

            // an older position of the first at the second's newest time is not the first's newest
            assertTrue(new Position(first, 150, new UtmCoordinate(48.23, 16.36)).save(db));
            query.setSelectionStrategy(SelectionStrategy.MOST_UP_TO_DATE_POSITION_PER_IDENTITY_NEWEST_FIRST);
            // Two identities are expected, so the region filter must come before the per-identity
            // choice: second's newest position overall, at 160 s, lies outside the region, and
            // only its 150 s position can stand for it.
            assertEquals(2, Position.countByQuery(db, query));
            List<Position> newest = Position.findByQuery(db, query);
            assertEquals(2, newest.size());
            // first, with its newest position at 200 s, comes before second, with 150 s.
            assertEquals(first, newest.get(0).getIdentity());
            assertEquals(second, newest.get(1).getIdentity());
        } finally {
            db.close();
        }
    }
}
