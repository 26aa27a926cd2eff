package at.ixdavan.bauinf.comm;

/**
 * An HttpResult that carries a byte array or an error.
 */
public class ByteResult extends HttpResult<byte[]> {
	public ByteResult(byte[] value, HttpGetter.Error error) {
		super(value, error);
	}
}
