/*
 * An empty start command of zero bytes. equals requires the exact same class, so a
 * StartInitWalkPayload never equals an InitWalkStartPayload, although it extends it.
 */
package at.ixdavan.bauinf.network.payload.types;

import java.nio.ByteBuffer;

/**
 * Init walk: command to start the init walk, as the control device receives it. Carries no data.
 */
public class InitWalkStartPayload extends Payload {

	@Override
	public boolean equals(final Object obj) {
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public void readFrom(final ByteBuffer buf) {
	}

	@Override
	public ByteBuffer writeTo(final ByteBuffer buf) {
		return buf;
	}
}
