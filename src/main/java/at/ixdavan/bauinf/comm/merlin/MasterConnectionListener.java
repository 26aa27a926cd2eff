/*
 * Receives network callbacks for a MobileModemInetImpl and acts on its shared state. handlePeer
 * records the peer as the owner's master, announces it and pushes queued packets. handleContext
 * hands each payload to the owner's DataSink under the master's address.
 */
package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.comm.MessageListener;
import at.ixdavan.bauinf.comm.PeerAddress;
import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.MerlinDevicePayload;
import at.ixdavan.bauinf.network.payload.types.Payload;

class MasterConnectionListener implements MessageListener {
	
	final MobileModemInetImpl owner;
	
	MasterConnectionListener(MobileModemInetImpl owner) {
		this.owner = owner;
	}

	@Override
	public void handleContext(DataUpdate context) {
		// Updates that arrive while no sink is set are dropped without a log entry.
		final DataSink sink = owner.dataSink;
		if (sink != null) {

			if (owner.master != null) {
				if (context instanceof MerlinDevicePayload) {
					final Payload pl = ((MerlinDevicePayload) context)
							.getPayload();
					sink.deliver(MobileModemInetImpl.addressOf(owner.master), pl);
				} else
					MobileModemInetImpl.logger.error("received data update of unknown type: "
							+ context.getClass().getName());
			} else
				MobileModemInetImpl.logger.error("received update but not connected to master");
		}
	}

	@Override
	public void handlePeer(PeerAddress connection) {
		MobileModemInetImpl.logger.debug("new connection available to " + connection);
		owner.master = connection;		

		owner.notifyStatus(MobileModemInetImpl.addressOf(owner.master), AbstractModem.Status.NEW_CONNECTION);

		// Runs only after master is set, because flushPending sends nothing while master is null.
		owner.flushPending();
	}

}
