/*
 * Keeps its elements in ascending order, by the given Comparator or, without one, by the elements'
 * Comparable ordering, in a backing ArrayList. Each add inserts at the position
 * Collections.binarySearch finds, and operations that would pick a position themselves throw
 * UnsupportedOperationException. reposition restores order after one element's sort key changed in
 * place.
 */
package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public class SortedList<E> implements List<E>, RandomAccess
{
	private final ArrayList<E> items = new ArrayList<E>();
	private final Comparator<? super E> comparator;
	/**
	 * When true, indexOf, and thus contains and remove, use binary search instead of a linear
	 * equals scan.
	 */
	private final boolean binarySearchEnabled;

	private final static String unsortedOperationMessage = "This operation does not make any sense on a automatically sorted list";

	public SortedList()
	{
		this.comparator = null;
		this.binarySearchEnabled = false;
	}

	public SortedList(Comparator<? super E> comparator, boolean binarySearch)
	{
		this.comparator = comparator;
		this.binarySearchEnabled = binarySearch;
	}

	public SortedList(boolean binarySearch)
	{
		this.comparator = null;
		this.binarySearchEnabled = binarySearch;
	}

	/**
	 * Checks only the two neighbours; if one is out of order the element is removed and reinserted
	 * by binary search, which needs the rest still sorted, so fix one changed element at a time.
	 * E.g. in [1, 5, 9], changing 1 to 7 moves it from index 0 to 1, which is returned; otherwise
	 * index comes back unchanged.
	 */
	public int reposition(int index)
	{
		E moveItem = items.get(index);
		boolean doMove = false;
		if(comparator == null)
		{
			if(index > 0)
			{
				if(((Comparable)items.get(index - 1)).compareTo(moveItem) > 0)
					doMove = true;
			}
			if(doMove == false)
			{
				if(index + 1 < items.size())
				{
					if(((Comparable)items.get(index + 1)).compareTo(moveItem) < 0)
						doMove = true;
				}
			}
		}
		else
		{
			if(index > 0)
			{
				if(comparator.compare(items.get(index - 1), moveItem) > 0)
					doMove = true;
			}
			if(doMove == false)
			{
				if(index + 1 < items.size())
				{
					if(comparator.compare(items.get(index + 1), moveItem) < 0)
						doMove = true;
				}
			}
		}
		if(doMove)
		{
			items.remove(index);
			index = insertSorted(moveItem);
		}
		return index;
	}

	public boolean add(E e)
	{
		insertSorted(e);
		return true;
	}

	/**
	 * @param e
	 *            The element to add to this SortedList
	 * @return The index at which the element has been inserted
	 */
	private final int insertSorted(E e)
	{
		// binarySearch gives -(insertion point) - 1 for an absent element, so -3 becomes index 2;
		// for an element equal to existing ones it gives one of their indexes and the new one goes
		// in front of it.
		int index = Collections.binarySearch(items, e, comparator);
		if(index < 0)
			index = -index - 1;
		items.add(index, e);
		return index;
	}

	public void add(int index, E element)
	{
		throw new UnsupportedOperationException(unsortedOperationMessage);
	}

	/**
	 * Returns true for any non-empty c, since every add succeeds.
	 */
	public boolean addAll(Collection<? extends E> c)
	{
		for(E e : c)
		{
			add(e);
		}
		return c.size() > 0;
	}

	public boolean addAll(int index, Collection<? extends E> c)
	{
		throw new UnsupportedOperationException(unsortedOperationMessage);
	}

	public void clear()
	{
		items.clear();
	}

	public boolean contains(Object o)
	{
		return indexOf(o) >= 0;
	}

	public boolean containsAll(Collection<?> c)
	{
		for(Object o : c)
			if(contains(o) == false)
				return false;
		return true;
	}

	public E get(int index)
	{
		return items.get(index);
	}

	public int indexOf(Object o)
	{
		int index = -1;
		if(items.size() > 0)
		{
			// Binary search is only tried for an o of the first element's class or a subclass;
			// anything else, including null, uses the linear scan. With equal duplicates the index
			// found need not be the first.
			if(binarySearchEnabled && items.get(0).getClass().isInstance(o))
			{
				final int found = Collections.binarySearch(items, (E)o, comparator);
				if(found >= 0)
				{
					// Equal by ordering but not by equals means the ordering cannot be used to
					// find o, so this throws instead of returning that index.
					if(items.get(found).equals(o) == false)
					{
						final String message;
						if(comparator == null)
							message = "Comparable implementation of " + o.getClass().getName() + " is not consistent with equals";
						else
							message = "Comparator (" + comparator.getClass().getName() + " is not consistent with equals";
						throw new RuntimeException(message);
					}
					index = found;
				}
			}
			else
				index = items.indexOf(o);
		}
		return index;
	}

	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	public Iterator<E> iterator()
	{
		return items.iterator();
	}

	public int lastIndexOf(Object o)
	{
		return items.lastIndexOf(o);
	}

	public ListIterator<E> listIterator()
	{
		return items.listIterator();
	}

	public ListIterator<E> listIterator(int index)
	{
		return items.listIterator(index);
	}

	public boolean remove(Object o)
	{
		boolean ret;
		int index = indexOf(o);
		if(ret = (index >= 0))
		{
			final E iO = items.remove(index);
			assert (iO.equals(o));
		}
		return ret;
	}

	public E remove(int index)
	{
		E ret = items.remove(index);
		return ret;
	}

	/**
	 * Removing elements leaves the rest sorted, so these delegate straight to the list.
	 */
	public boolean removeAll(Collection<?> c)
	{
		return items.removeAll(c);
	}

	public boolean retainAll(Collection<?> c)
	{
		return items.retainAll(c);
	}

	public E set(int index, E element)
	{
		throw new UnsupportedOperationException(unsortedOperationMessage);
	}

	public int size()
	{
		return items.size();
	}

	public List<E> subList(int fromIndex, int toIndex)
	{
		return items.subList(fromIndex, toIndex);
	}

	public Object[] toArray()
	{
		return items.toArray();
	}

	public <T> T[] toArray(T[] a)
	{
		return items.toArray(a);
	}

	@Override
	public String toString()
	{
		return items.toString();
	}
}
