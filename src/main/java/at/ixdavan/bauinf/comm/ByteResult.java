package at.ixdavan.bauinf.comm;

/**
 * A Result2 that carries a byte array or an error.
 */
public class ByteResult extends Result2<byte[]> {
	public ByteResult(byte[] value, HttpGetter.Error error) {
		super(value, error);
	}
}
