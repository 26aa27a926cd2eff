package at.ixdavan.bauinf.forwarder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.comm.NetTestSupport;
import at.ixdavan.bauinf.comm.PeerAddress;
import at.ixdavan.bauinf.comm.UpdateDistributor;
import at.ixdavan.bauinf.forwarder.updates.CartesianPositionPayload;
import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.GlobalPositionUpdate;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.PositionTrackRegistry;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class UpdateForwarderTest {

	static class Distributor implements UpdateDistributor {
		final List<DataUpdate> toAll = new CopyOnWriteArrayList<>();
		final List<DataUpdate> toPeer = new CopyOnWriteArrayList<>();

		@Override
		public boolean acceptPeer(DataUpdate data, PeerAddress peer) {
			return toPeer.add(data);
		}

		@Override
		public void handleContext(DataUpdate data) {
			toAll.add(data);
		}
	}

	@Test(timeout = 20000)
	public void handsRemoteAndLocalUpdatesOn() throws Exception {
		NetTestSupport.general();
		UUID local = UUID.randomUUID();
		ApplicationState.setDeviceId(local);
		PositionTrackRegistry registry = new PositionTrackRegistry();
		ApplicationState.setPositionProvider(registry);

		UpdateForwarder forwarder = new UpdateForwarder();
		Distributor distributor = new Distributor();
		forwarder.setDistributor(distributor);
		try {
			// a remote update is passed to the peers once, and to a track of the remote device
			UUID remote = UUID.randomUUID();
			CartesianPositionPayload remoteUpdate = new CartesianPositionPayload(remote,
					new TimestampedPosition(3.0, 1, 2, 0));
			forwarder.handleContext(remoteUpdate);
			forwarder.handleContext(remoteUpdate);
			assertEquals(Arrays.asList(remoteUpdate), distributor.toAll);
			while (registry.findTrack(remote) == null || registry.findTrack(remote).getPositionCount() == 0) {
				Thread.sleep(20);
			}
			assertEquals(1, registry.findTrack(remote).getPositionCount());

			// a globalized position of the local track goes out as a GlobalPositionUpdate
			PositionTrack localTrack = new PositionTrack(new ArrayList<TimestampedPosition>(), local, "local");
			forwarder.replacePositionProvider(localTrack, true);
			TimestampedPosition position = new TimestampedPosition(4.0, 0, 0, 0);
			position.setGlobal(new UtmCoordinate(47.07, 15.43, 350));
			localTrack.addPosition(position);
			assertEquals(2, distributor.toAll.size());
			assertTrue(distributor.toAll.get(1) instanceof GlobalPositionUpdate);

			// a new peer gets the local update first, then the received one
			forwarder.handlePeer(new PeerAddress(new InetSocketAddress("127.0.0.1", 1), false));
			assertEquals(Arrays.asList(distributor.toAll.get(1), remoteUpdate), distributor.toPeer);
		} finally {
			forwarder.dispose();
		}
	}
}
