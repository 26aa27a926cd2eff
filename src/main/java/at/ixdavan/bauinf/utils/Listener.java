/*
 * Callback that receives one published value of type E at a time.
 */
package at.ixdavan.bauinf.utils;

public interface Listener<E> {
	public void accept(E e);
}
