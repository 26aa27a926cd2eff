/*
 * Orders objects by a long key from keyOf; compareLongs works from l2 - l1, so keys 3 and 8 give
 * 5, ranking the larger key first.
 */
package at.ixdavan.bauinf.utils;

import java.util.Comparator;

public abstract class LongKeyComparator<T> implements Comparator<T>
{
	@Override
	public final int compare(final T o1, final T o2)
	{
		return compareLongs(keyOf(o1), keyOf(o2));
	}

	public final static int compareLongs(final long l1, final long l2)
	{
		final long tmp = l2 - l1;
		return (int)((tmp >> 32) | (tmp & 0x7fffffffl));
	}

	protected abstract long keyOf(final T t);
}
