/*
 * Writes nothing and reads nothing, so size is 0. Every VoidPayload, including any subclass
 * instance, equals every other and hashes to 0.
 */
package at.ixdavan.bauinf.network.payload.types;

import java.nio.ByteBuffer;

/**
 * A payload that doesn't contain any data.
 */
public class VoidPayload extends Payload {

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof VoidPayload;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public void readFrom(final ByteBuffer buf) {
	}

	@Override
	public ByteBuffer writeTo(final ByteBuffer buf) {
		return buf;
	}
}
