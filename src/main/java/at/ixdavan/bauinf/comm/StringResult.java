package at.ixdavan.bauinf.comm;

/**
 * An HttpResult that carries a String or an error.
 */
public class StringResult extends HttpResult<String> {
	public StringResult(String value, HttpGetter.Error error) {
		super(value, error);
	}
}
