/*
 * An update with no payload bytes whose matches always returns false. No instance matches
 * anything, not even itself, and every content hash is zero.
 */
package at.ixdavan.bauinf.forwarder.updates;

import java.nio.ByteBuffer;

public class NullPayload extends DataUpdate {

	@Override
	protected boolean matches(final DataUpdate other) {
		return false;
	}

	@Override
	protected int contentHash() {
		return 0;
	}

	@Override
	protected void readPayload(final ByteBuffer buf) {
	}

	@Override
	protected int getPayloadLength() {
		return 0;
	}

	@Override
	protected ByteBuffer writePayload(final ByteBuffer buf) {
		return null;
	}
}
