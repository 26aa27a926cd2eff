package at.ixdavan.bauinf.comm;

/**
 * A Result2 that carries a String or an error.
 */
public class StringResult extends Result2<String> {
	public StringResult(String value, HttpGetter.Error error) {
		super(value, error);
	}
}
