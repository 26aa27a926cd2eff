package at.ixdavan.bauinf.comm;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.GlobalPositionUpdate;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Configuration;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class NetworkManagerTest {

	/**
	 * Unbounded thread-safe queues let the manager's threads add entries while the test polls with
	 * a timeout.
	 */
	static class Sink implements MessageListener {
		final BlockingQueue<DataUpdate> updates = new LinkedBlockingQueue<>();
		final BlockingQueue<PeerAddress> peers = new LinkedBlockingQueue<>();

		@Override
		public void handleContext(DataUpdate context) {
			updates.add(context);
		}

		@Override
		public void handlePeer(PeerAddress address) {
			peers.add(address);
		}
	}

	/** The master (this machine) listens, a second peer connects to it, both send a position. */
	@Test(timeout = 30000)
	public void peersConnectToMasterAndExchangeUpdates() throws Exception {
		masterOnThisMachine();

		Sink sinkA = new Sink();
		Sink sinkB = new Sink();
		NetworkManager master = new NetworkManager(sinkA, true);
		NetworkManager peer = new NetworkManager(sinkB, false);
		try {
			assertTrue(master.startNetwork());
			assertTrue(master.isListening());
			assertTrue(peer.startNetwork());
			assertTrue(peer.connectTo("127.0.0.1", NetworkManager.DEFAULT_TIMEOUT, false));

			// each side is told of the new connection
			PeerAddress toMaster = sinkB.peers.poll(5, SECONDS);
			// poll returns null after 5 seconds without a peer, and this line then fails with a
			// NullPointerException.
			assertEquals(NetworkManager.PORT, toMaster.socketAddress.getPort());
			assertNotNull(sinkA.peers.poll(5, SECONDS));

			GlobalPositionUpdate fromMaster = new GlobalPositionUpdate(UUID.randomUUID(), 12.5,
					new UtmCoordinate(47.07, 15.43, 350));
			master.handleContext(fromMaster);
			assertEquals(fromMaster, sinkB.updates.poll(5, SECONDS));

			GlobalPositionUpdate fromPeer = new GlobalPositionUpdate(UUID.randomUUID(), 13.0,
					new UtmCoordinate(47.08, 15.44));
			// The peer sends through acceptPeer, addressed with the master's PeerAddress, and the
			// call must report true.
			assertTrue(peer.acceptPeer(fromPeer, toMaster));
			assertEquals(fromPeer, sinkA.updates.poll(5, SECONDS));
		} finally {
			peer.closePool();
			master.closePool();
		}
	}

	/** Closing the master's pool closes its sockets, so the connected peer loses the connection too. */
	@Test(timeout = 30000)
	public void closingThePoolClosesItsConnections() throws Exception {
		masterOnThisMachine();

		Sink sinkB = new Sink();
		NetworkManager master = new NetworkManager(new Sink(), true);
		NetworkManager peer = new NetworkManager(sinkB, false);
		try {
			assertTrue(master.startNetwork());
			assertTrue(peer.startNetwork());
			assertTrue(peer.connectTo("127.0.0.1", NetworkManager.DEFAULT_TIMEOUT, false));
			PeerAddress toMaster = sinkB.peers.poll(5, SECONDS);
			assertNotNull(toMaster);

			master.closePool();
			// Polls at most 50 times with 100 ms sleeps, about 5 seconds, for the peer to drop the
			// closed connection.
			for (int i = 0; i < 50 && peer.getPool().getConnections().contains(toMaster); i++) {
				Thread.sleep(100);
			}
			assertFalse(peer.getPool().getConnections().contains(toMaster));
		} finally {
			peer.closePool();
			master.closePool();
		}
	}

	/** The master is this machine, on a free port; the device gets a new id. */
	private static void masterOnThisMachine() throws IOException {
		Configuration general = NetTestSupport.general();
		// The configuration is shared across tests, so the port is set once and both tests use the
		// same one.
		if (!general.hasProperty("network_port")) {
			general.setProperty("network_port", NetTestSupport.freePort());
		}
		general.setProperty("allow_connections_to_localhost", true);
		general.setProperty("network_use_master", true);
		general.setProperty("network_master", "127.0.0.1");
		ApplicationState.setDeviceId(UUID.randomUUID());
	}
}
