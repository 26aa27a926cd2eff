/*
 * An update with no payload bytes: reading and writing leave the buffer untouched. An instance
 * matches only itself, so two separate empty updates never match.
 */
package at.ixdavan.bauinf.forwarder.updates;

import java.nio.ByteBuffer;

public class EmptyPayload extends DataUpdate {

	@Override
	protected int getPayloadLength() {
		return 0;
	}

	@Override
	protected boolean matches(final DataUpdate other) {
		return this == other;
	}

	@Override
	protected int contentHash() {
		return 0;
	}

	@Override
	protected void readPayload(final ByteBuffer buf) {
	}

	@Override
	protected ByteBuffer writePayload(final ByteBuffer buf) {
		return buf;
	}
}
