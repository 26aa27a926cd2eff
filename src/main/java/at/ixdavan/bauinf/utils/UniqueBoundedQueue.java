package at.ixdavan.bauinf.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Bounded queue that keeps a set of its entries for membership checks.
 *
 * @param <T> Type of entries stored in this queue.
 */
public class UniqueBoundedQueue<T> extends BoundedQueue<T>
{
    private final static Logger LOGGER = Logger.getLogger(UniqueBoundedQueue.class);
    /**
     * Mirrors the queue contents for fast membership checks. It is changed only while holding
     * lock, so it stays consistent with the queue.
     */
    private final Set<T> queuedItems = Collections.synchronizedSet(new HashSet<T>());

    /**
     * Create a new instance of this queue.
     *
     * @param maxSize The maximal number of elements to be stored in this queue.
     */
    public UniqueBoundedQueue(int maxSize)
    {
        super(maxSize);
    }

    @Override
    public boolean contains(T item)
    {
        // Constant-time membership check. Equal items count as one entry, so removing one equal
        // entry also hides any duplicates.
        return queuedItems.contains(item);
    }

    /**
     * Put the specified element into the queue.
     *
     * @param item The element to be stored.
     * @return The element which is discarded from the queue in case the capacity of the queue is exceeded,
     *         <code>null</code> in all other cases.
     */
    @Override
    public T put(T item)
    {
        synchronized (lock)
        {
            // The evicted entry is removed from the set before the new item is added. Doing it the
            // other way round would drop the new item if it equals the evicted one.
            T result = super.put(item);
            if (result != null)
            {
                queuedItems.remove(result);
            }
            queuedItems.add(item);
            return result;
        }
    }

    /**
     * Return the next entry from the queue and remove it from the queue.
     * @return The next entry of the queue, <code>null</code> in case the queue is empty.
     */
    @Override
    public T poll()
    {
        synchronized (lock)
        {
            final T result = super.poll();
            if (result != null)
            {
                queuedItems.remove(result);
            }
            return result;
        }
    }

    /**
     * Remove all elements from the queue and reset its state.
     */
    @Override
    public void clear()
    {
        synchronized (lock)
        {
            super.clear();
            queuedItems.clear();
        }
        // Logged outside the lock, so logging never blocks other queue users.
        LOGGER.debug("queue resetted");
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
}
