/*
 * Sends one uuid as 16 bytes, using the shared uuid helpers from Payload.
 */
package at.ixdavan.bauinf.network.payload.types;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A payload that contains just one value: a uuid.
 */
public class UuidPayload extends Payload {

	private UUID uuid;

	public UuidPayload() {
	}

	public UuidPayload(final UUID uuid) {
		this.uuid = uuid;
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality and hash depend only on the uuid. It must therefore be set by the constructor
		// or by readFrom before either is used.
		return obj instanceof UuidPayload ? uuid.equals(((UuidPayload) obj).uuid) : false;
	}

	public UUID getUuid() {
		return uuid;
	}

	@Override
	public int size() {
		return UUID_SIZE;
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	@Override
	public void readFrom(final ByteBuffer buf) {
		uuid = readUuid(buf);
	}

	@Override
	public ByteBuffer writeTo(final ByteBuffer buf) {
		writeUuid(buf, uuid);
		return buf;
	}
}
