/*
 * Ships a Payload as raw bytes. The constructor encodes it with PacketCodec, and getPayload
 * decodes whatever serialize returns, so it decodes again on every call.
 */
package at.ixdavan.bauinf.forwarder.updates;

import at.ixdavan.bauinf.comm.merlin.PacketCodec;
import at.ixdavan.bauinf.network.payload.types.Payload;

import java.util.UUID;

public class MerlinDevicePayload extends RawDataUpdate {

	public MerlinDevicePayload() {
	}

	public MerlinDevicePayload(final UUID uuid, final Payload payload) {
		super(uuid, PacketCodec.toBytes(payload));
	}

	public Payload getPayload() {
		return PacketCodec.decode(serialize());
	}
}
