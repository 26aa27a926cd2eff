/*
 * Starts a PositionServer on a free local port with its database in a temporary folder, connects
 * one client and checks the server's replies over the network. Replies arrive on the client's
 * listener and are put into the shared queue received, which the test thread reads with timed
 * polls. The test sends a bare packet and expects the positions limit, sends four distinct
 * positions plus one repeat, queries until the last one is stored, and then checks that the answer
 * holds four positions, newest first. Each query gets a fresh id from nextQueryId, so its answer
 * can be told apart from those of earlier queries.
 */
package com.beltavio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.comm.ThreadedConnectionManager;
import at.ixdavan.bauinf.comm.NetTestSupport;
import at.ixdavan.bauinf.comm.PacketCodec;
import at.ixdavan.bauinf.comm.PeerAddress;
import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.GlobalPositionUpdate;
import at.ixdavan.bauinf.forwarder.updates.IntPayload;
import at.ixdavan.bauinf.forwarder.updates.PositionQueryUpdate;
import at.ixdavan.bauinf.forwarder.updates.TileQueryUpdate;
import at.ixdavan.bauinf.utils.Configuration;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.db.query.LatLonTimePositionQuery2d;
import com.beltavio.db.query.LatLonTimePositionQuery2d.SelectionStrategy;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PositionServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Times are in seconds here; query converts them to milliseconds for the Date range.
	 */
	private static final double T0 = 1.7e9; // seconds

	/**
	 * Filled from the connection manager's listener and drained by the test thread; the blocking
	 * queue lets the test wait up to 10 s per update.
	 */
	private final BlockingQueue<DataUpdate> received = new LinkedBlockingQueue<>();
	private ThreadedConnectionManager client;
	private PeerAddress server;
	/**
	 * Starts at 1 and grows by one per query, so each query's answer can be matched by its id.
	 */
	private int nextQueryId = 1;

	/** Positions sent to the server are stored once each and a query gets the count and them. */
	@Test(timeout = 60000)
	public void storesPositionsAndAnswersQueries() throws Exception {
		Configuration general = NetTestSupport.general();
		int port = NetTestSupport.freePort();
		// Both settings are made before the server is created and started; the port is the one the
		// client connects to below.
		general.setProperty("db_install_dir", tmp.getRoot().getAbsolutePath());
		general.setProperty("network_port", port);
		PositionServer positionServer = new PositionServer();
		assertTrue(positionServer.start());

		client = new ThreadedConnectionManager(null);
		try {
			assertTrue(client.startLoop());
			client.addListener((updates, source) -> received.addAll(updates));
			assertTrue(client.connect(new InetSocketAddress("127.0.0.1", port), 2000));
			server = new PeerAddress(new InetSocketAddress("127.0.0.1", port), false);
			// The connection may not be listed at once after connect returns; this loop has no
			// limit of its own, only the test's 60 s timeout.
			while (!client.getConnections().contains(server)) {
				Thread.sleep(20);
			}

			// an empty payload (a bare header and source id) is answered with the positions limit
			ByteBuffer empty = ByteBuffer.allocate(24).putInt(24).putInt(20).putLong(1).putLong(2);
			// flip sets the position back to 0 and the limit to 24; without it the buffer's
			// position would stand at its end and no bytes would remain to send.
			empty.flip();
			assertTrue(client.send(server, empty));
			// poll gives null after 10 s without an update, which fails the comparison.
			DataUpdate info = received.poll(10, TimeUnit.SECONDS);
			assertEquals(new IntPayload(LatLonTimePositionQuery2d.maxPositionsLimit), info);

			UUID walker = UUID.randomUUID();
			// All lie at latitudes 47.07 to 47.1 and longitude 15.43, inside the queried region,
			// and within 100 s of T0.
			send(position(walker, T0 + 0.25, 47.07), position(walker, T0 + 1.5, 47.08),
					position(walker, T0 + 2, 47.09));
			// the repeated position (same identity and time) is not stored a second time
			GlobalPositionUpdate last = position(walker, T0 + 3.125, 47.1);
			// The first update repeats identity and time T0 + 0.25 exactly, so four positions are
			// expected, not five.
			send(position(walker, T0 + 0.25, 47.07), last);

			List<GlobalPositionUpdate> answer = query();
			// The query is repeated every 50 ms until the last position sent shows up in an
			// answer.
			while (!answer.contains(last)) {
				Thread.sleep(50);
				answer = query();
			}
			// count and positions come from two queries, so ask again once all are saved
			answer = query();
			assertEquals(4, answer.size());
			// newest first
			assertEquals(last, answer.get(0));
		} finally {
			client.stop();
			positionServer.stop();
		}
	}

	/**
	 * Longitude 15.43 is fixed inside the queried range 15.4 to 15.5, so only latitude and time
	 * vary.
	 */
	private static GlobalPositionUpdate position(UUID id, double seconds, double latitude) {
		return new GlobalPositionUpdate(id, seconds, new UtmCoordinate(latitude, 15.43));
	}

	private void send(GlobalPositionUpdate... updates) {
		for (GlobalPositionUpdate update : updates) {
			// Each update is encoded and sent as its own packet; a false result from send fails
			// the test.
			assertTrue(client.send(server, PacketCodec.encode(update)));
		}
	}

	/** Asks for all positions in the region and time; returns the positions of the answer. */
	private List<GlobalPositionUpdate> query() throws InterruptedException {
		// The id is taken before the counter moves on, so the first query uses 1.
		int id = nextQueryId++;
		LatLonTimePositionQuery2d query = new LatLonTimePositionQuery2d(id);
		query.setLatLonRange(new UtmCoordinate(47.0, 15.4), new UtmCoordinate(47.2, 15.5));
		// The cast applies to T0 - 100 before the multiplication: 1699999900 * 1000 =
		// 1699999900000 ms, which fits in a long.
		query.setTimeRange(new Date((long) (T0 - 100) * 1000), new Date((long) (T0 + 100) * 1000));
		query.setSelectionStrategy(SelectionStrategy.ALL_POSITIONS_MATCHING_REGION_AND_TIME_NEWEST_FIRST);
		assertTrue(client.send(server, PacketCodec.encode(new PositionQueryUpdate(UUID.randomUUID(), query))));

		TileQueryUpdate response = null;
		// The answer tile carries the query id in x; updates of other kinds, answers to earlier
		// queries and positions left over from them are skipped, and a poll that times out gives
		// null, which just loops again.
		while (response == null || response.getTile().getX() != id) {
			DataUpdate update = received.poll(10, TimeUnit.SECONDS);
			if (update instanceof TileQueryUpdate) {
				response = (TileQueryUpdate) update;
			}
		}
		// The answer tile's y holds the number of positions that follow.
		int count = response.getTile().getY();
		List<GlobalPositionUpdate> positions = new ArrayList<>();
		while (positions.size() < count) {
			// The positions are taken to follow the count directly in the queue and are kept in
			// the order they arrive.
			positions.add((GlobalPositionUpdate) received.poll(10, TimeUnit.SECONDS));
		}
		return positions;
	}
}
