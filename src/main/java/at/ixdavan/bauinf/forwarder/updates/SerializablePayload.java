/*
 * Carries a serializable value as a DataUpdate payload, encoded with Java serialization and framed
 * by a four-byte length prefix. setValue clears the cached bytes. getPayloadLength and
 * writePayload both call serialize, which encodes the value only when no bytes are cached.
 * readPayload reads the prefix and bytes and deserializes them through AcceptedClassInputStream.
 */
package at.ixdavan.bauinf.forwarder.updates;

import at.ixdavan.bauinf.db.AcceptedClassInputStream;
import at.ixdavan.bauinf.io.ExposedByteArrayStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.UUID;

public abstract class SerializablePayload<T extends Serializable> extends DataUpdate {

	/**
	 * Four bytes, the width of the length prefix.
	 */
	private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;

	private T value;
	private byte[] bytes;
	private int length = -1;

	protected SerializablePayload() {
	}

	protected SerializablePayload(final UUID uuid, final T value) {
		super(uuid);
		setValue(value);
	}

	protected T getValue() {
		return value;
	}

	protected void setValue(final T value) {
		this.value = value;
		// Forces the next length or write call to re-encode the new value.
		this.bytes = null;
		this.length = -1;
	}

	@Override
	protected int getPayloadLength() {
		serialize();
		// For example, 120 serialized bytes give a payload length of 124.
		return length + INT_SIZE;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readPayload(final ByteBuffer buf) {
		// The prefix gives the count of serialized bytes that follow.
		length = buf.getInt();
		bytes = new byte[length];
		buf.get(bytes);

		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
			ObjectInputStream stream = new AcceptedClassInputStream(byteStream);
			value = (T) stream.readObject();
			stream.close();
		}
		catch (Exception e) {
			throw new RuntimeException("this should never happen!", e);
		}
	}

	@Override
	protected ByteBuffer writePayload(final ByteBuffer buf) {
		serialize();
		buf.putInt(length);
		// Copies exactly length bytes, whatever the size of the cached array.
		buf.put(bytes, 0 /* offset */, length /* length */);
		return buf;
	}

	private void serialize() {
		if (bytes == null) {
			ExposedByteArrayStream stream = new ExposedByteArrayStream();
			try {
				ObjectOutputStream byteStream = new ObjectOutputStream(stream);
				byteStream.writeObject(value);
				byteStream.flush();
				byteStream.close();
			}
			catch (IOException e) {
				throw new RuntimeException("this should never happen!", e);
			}
			// Caching both lets repeated length and write calls reuse one encoding.
			bytes = stream.getBuffer();
			length = stream.size();
		}
		assert length > 0 && bytes != null;
	}

}
