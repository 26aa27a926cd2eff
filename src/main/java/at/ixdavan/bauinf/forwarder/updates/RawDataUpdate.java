package at.ixdavan.bauinf.forwarder.updates;

import java.util.Arrays;
import java.util.UUID;

/**
 * Encodes a raw data packet.
 */
public class RawDataUpdate extends SerializablePayload<byte[]> {
	/** the empty default constructor for serialization */
	public RawDataUpdate() {
	}

	/**
	 * Creates a raw data update from the given data.
	 *
	 * @param sourceId
	 *            the source UUID
	 * @param data
	 *            the raw data
	 */
	public RawDataUpdate( UUID sourceId, byte[] data ) {
		super( sourceId, data );
	}

	public byte[] serialize() {
		return getValue();
	}

	@Override
	protected boolean matches( DataUpdate other ) {
		boolean equal = false;
		// Compares bytes with any payload holding a byte array, not only RawDataUpdate.
		if( other instanceof SerializablePayload ) {
			SerializablePayload<?> payload = (SerializablePayload<?>) other;
			if( payload.getValue() instanceof byte[] ) {
				byte[] value = (byte[]) payload.getValue();
				byte[] locValue = getValue();

				if( locValue.length == value.length ) {
					equal = true;
					for( int i = 0; i < value.length; i++ ) {
						if( locValue[i] != value[i] ) {
							equal = false;
							break;
						}
					}
				}
			}
		}

		return equal;
	}

	@Override
	protected int contentHash() {
		// Hashes byte content so it stays consistent with matches, which compares by content.
		return Arrays.hashCode( getValue() );
	}
}
