package at.ixdavan.bauinf.utils;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * Resizable-array implementation of the <tt>List</tt> interface with
 * circular buffer implementation of most operations. Implements all
 * optional list operations, and permits all elements, including
 * <tt>null</tt>. This class is unsynchronized.
 */
public class CircularList<E> extends AbstractList<E> implements RandomAccess {

    /**
     * Default initial capacity.
     */
    private static final int DEFAULT_CAPACITY = 10;

    /**
     * Grows by a factor of 1.5 plus one, so a buffer of capacity 0 still grows to 1.
     */
    private static final double GROWTH_FACTOR = 1.5;

    /**
     * The array buffer into which the elements of the list are stored.
     * The capacity of the list is the length of this array buffer.
     */
    private E[] elements;

    /**
     * Index of the buffer entry which contains the first list element.
     */
    private int head;

    /**
     * Number of elements which are stored within <code>elements</code>.
     */
    private int count;

    /**
     * Constructs an empty list with an initial capacity of ten.
     */
    public CircularList() {
        // head is -1 while the list is empty; add at index 0 resets it to 0.
        this(DEFAULT_CAPACITY);
    }

    /**
     * Constructs an empty list with the specified initial capacity.
     *
     * @param initialCapacity the initial capacity of the list
     * @throws IllegalArgumentException if the specified initial capacity
     *                                  is negative
     */
    public CircularList(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("capacity must not be negativ");
        }
        allocate(initialCapacity);
    }

    /**
     * Constructs a list containing the elements of the specified
     * collection, in the order they are returned by the collection's
     * iterator.
     *
     * @param c the collection whose elements are to be placed into this list
     * @throws NullPointerException if the specified collection is null
     */
    public CircularList(Collection<E> c) {
        this(c.size());
        super.addAll(c);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public E get(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException();
        }
        // The logical index is offset from head and wrapped. Example: capacity 10, head 8, index 3
        // gives slot 1.
        int bufferIndex = wrapIndex(elements.length, head + index);
        return elements[bufferIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public E set(int index, E element) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException();
        }
        int bufferIndex = wrapIndex(elements.length, head + index);
        E oldValue = elements[bufferIndex];
        elements[bufferIndex] = element;
        return oldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(int index, E element) {
        if (index < 0 || index > count) {
            throw new IndexOutOfBoundsException();
        }

        // Grows before inserting, so the shifts below always have a free slot.
        if (count == elements.length) {
            ensureCapacity((int) (elements.length * GROWTH_FACTOR) + 1);
        }
        if (index == 0) {
            // Inserting at the front moves head back one slot and shifts nothing.
            head = count != 0 ? wrapIndex(elements.length, head - 1) : 0;
            elements[head] = element;
        } else {
            int bufferIndex = wrapIndex(elements.length, head + index);
            if (index != count) {
                int tailIndex = tailIndex();
                if (bufferIndex >= head) {
                    // The tail either wraps or sits at the last slot; both cases carry the last
                    // slot over to slot 0 before the upper segment shifts right.
                    if (tailIndex < head || tailIndex == elements.length - 1) {
                        // a lesser tailIndex signals that the list wraps around the end of the buffer
                        if (tailIndex < head) {
                            // if the list wraps around,
                            // the wrapped values must be shifted
                            System.arraycopy(elements, 0, elements, 1, tailIndex + 1);
                        }
                        elements[0] = elements[elements.length - 1];
                    }
                    System.arraycopy(elements, bufferIndex,
                            elements, bufferIndex + 1, elements.length - bufferIndex - 1);
                } else {
                    // The insertion point lies in the wrapped lower segment, so only the part up
                    // to the tail shifts.
                    System.arraycopy(elements, bufferIndex,
                            elements, bufferIndex + 1, (tailIndex - bufferIndex) + 1);
                }
            }
            elements[bufferIndex] = element;
        }
        count++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public E remove(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException();
        }
        int bufferIndex = wrapIndex(elements.length, head + index);
        E oldValue = elements[bufferIndex];
        // The freed slot is nulled so the buffer holds no stale reference after removal.
        elements[bufferIndex] = null;
        if (index == 0) {
            head = wrapIndex(elements.length, head + 1);
        } else if (index < count - 1) {
            int tailIndex = tailIndex();
            if (bufferIndex >= head) {
                if (tailIndex > head) {
                    System.arraycopy(elements, bufferIndex + 1,
                            elements, bufferIndex, tailIndex - bufferIndex);
                } else {
                    System.arraycopy(elements, bufferIndex + 1,
                            elements, bufferIndex, elements.length - bufferIndex - 1);
                    // When the list wraps, slot 0 moves to the last slot and the lower segment
                    // shifts left to close the gap.
                    elements[elements.length - 1] = elements[0];
                    System.arraycopy(elements, 1, elements, 0, tailIndex);
                }
            } else {
                System.arraycopy(elements, bufferIndex + 1,
                        elements, bufferIndex, tailIndex - bufferIndex);
            }
        }
        count--;

        return oldValue;
    }

    /**
     * Increases the capacity of this <tt>CircularList</tt> instance, if
     * necessary, to ensure that it can hold at least the number of elements
     * specified by the minimum capacity argument.
     *
     * @param minCapacity the desired minimum capacity
     */
    private void ensureCapacity(int minCapacity) {
        int oldCapacity = elements.length;
        if (minCapacity > oldCapacity) {
            // Either the requested capacity or 1.5 times the old one plus one, whichever is
            // larger.
            int growth = oldCapacity * 3 / 2 + 1;
            E[] oldElements = elements;
            elements = newArray(minCapacity <= growth ? growth : minCapacity, (E[]) new Object[0]);
            if (count > 0) {
                // Unwraps the contents so that the element at head lands at index 0 of the new
                // buffer.
                if (head + count <= oldCapacity) {
                    System.arraycopy(oldElements, head, elements, 0, count);
                } else {
                    int lenTail = oldCapacity - head;
                    System.arraycopy(oldElements, head, elements, 0, lenTail);
                    System.arraycopy(oldElements, 0, elements, lenTail, count - lenTail);
                }
            }
            head = 0;
        }
    }

    /**
     * Allocates the underlying array buffer of the list. The head of the list is
     * initialized accordingly.
     *
     * @param size the capacity of the buffer
     */
    private void allocate(int size) {
        elements = newArray(size, (E[]) new Object[0]);
        head = -1;
        count = 0;
    }

    /**
     * Calculates the index of the last element in the underlying array buffer.
     *
     * @return the index of the last element
     */
    private final int tailIndex() {
        return wrapIndex(elements.length, head + count - 1);
    }

    /**
     * Returns the correct index of a position in a circular array buffer,
     * applying modular arithmetic if needed.
     *
     * @param length the length of the buffer
     * @param offset the proposed position index
     * @return the actual index within the buffer
     */
    private static final int wrapIndex(int length, int offset) {
        // Java's % keeps the sign of the dividend, so a negative offset is shifted up. Example: -1
        // with length 10 gives 9.
        int i = offset % length;
        return i < 0 ? i + length : i;
    }

    /**
     * @see Arrays#copyOf(Object[],int)
     */
    private static final <E> E[] newArray(int newLength, E... sample) {
        return Arrays.copyOf(sample, newLength);
    }

}
