/*
 * Wraps a single int sent as a four-byte payload. When built from a value, the update is stamped
 * with this device's id from ApplicationState.
 */
package at.ixdavan.bauinf.forwarder.updates;

import at.ixdavan.bauinf.utils.ApplicationState;

import java.nio.ByteBuffer;

public class IntPayload extends DataUpdate {

	private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;
	private int value;

	public IntPayload() {
	}

	public IntPayload(final int value) {
		super(ApplicationState.getDeviceId());
		this.value = value;
	}

	@Override
	protected int getPayloadLength() {
		return INT_SIZE;
	}

	@Override
	protected boolean matches(final DataUpdate other) {
		// Two int payloads match when their values are equal, and contentHash returns the value
		// itself.
		return other instanceof IntPayload ? ((IntPayload) other).value == value : false;
	}

	@Override
	protected int contentHash() {
		return value;
	}

	@Override
	protected void readPayload(final ByteBuffer buf) {
		value = buf.getInt();
	}

	@Override
	protected ByteBuffer writePayload(final ByteBuffer buf) {
		buf.putInt(value);
		return buf;
	}
}
