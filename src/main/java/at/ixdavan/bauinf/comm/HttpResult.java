/*
 * Holds either a value of type E or an HttpGetter.Error, both fixed at construction, so callers
 * tell the two cases apart by which getter returns non-null.
 */
package at.ixdavan.bauinf.comm;

/**
 * Either a result value or an error: never both or neither; if tried to do so, AssertionError is thrown if assertions are enabled.
 */
public abstract class HttpResult<E> {
	private final E value;
	private final HttpGetter.Error error;

	public HttpResult(E value, HttpGetter.Error error) {
		// `true ^ (a == b)` holds only when exactly one of value and error is non-null.
		assert true ^ (value != null) == (error != null);
		this.value = value;
		this.error = error;
	}
	
	/**
	 * Null exactly when getError is not.
	 */
	public E getValue(){
		return value;
	}
	
	public HttpGetter.Error getError() {
		return error;
	}
}
