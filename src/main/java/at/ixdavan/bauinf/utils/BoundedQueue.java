/*
 * Keeps only the newest maxSize entries. put evicts and returns the oldest entry when the queue is
 * full, and poll removes from the head. Every access synchronizes on the protected lock, so
 * subclasses can group their own updates with the queue's.
 */
package at.ixdavan.bauinf.utils;

import java.util.ArrayDeque;

/**
 * FIFO queue holding at most a fixed number of entries; putting into a full queue drops the
 * oldest entry.
 *
 * @param <T> Type of entries stored in this queue.
 */
public class BoundedQueue<T>
{
    /** guards the queue; subclasses use it to keep their own state consistent with the queue */
    protected final Object lock = new Object();
    /**
     * ArrayDeque rejects null, so put(null) throws NullPointerException; a null from poll
     * therefore always means the queue is empty.
     */
    private final ArrayDeque<T> queue = new ArrayDeque<T>();
    private final int maxSize;

    /**
     * @param maxSize The maximal number of elements to be stored in this queue.
     */
    public BoundedQueue(int maxSize)
    {
        // A capacity below one is rejected, so every put fits after at most one eviction.
        if (maxSize < 1)
        {
            throw new IllegalArgumentException("maxSize must be positive: " + maxSize);
        }
        this.maxSize = maxSize;
    }

    /**
     * @return The element discarded because the capacity was exceeded, <code>null</code> otherwise.
     */
    public T put(T item)
    {
        synchronized (lock)
        {
            T result = null;
            // With maxSize 2, putting a, b and c evicts and returns a, leaving b and c.
            if (queue.size() >= maxSize)
            {
                result = queue.poll();
            }
            queue.add(item);
            return result;
        }
    }

    /**
     * @return The oldest entry, removed from the queue; <code>null</code> if the queue is empty.
     */
    public T poll()
    {
        synchronized (lock)
        {
            return queue.poll();
        }
    }

    public boolean contains(T item)
    {
        synchronized (lock)
        {
            // Compares with equals against each entry, scanning the whole queue.
            return queue.contains(item);
        }
    }

    public void clear()
    {
        synchronized (lock)
        {
            queue.clear();
        }
    }

    @Override
    public String toString()
    {
        synchronized (lock)
        {
            return getClass().getSimpleName() + "[" + queue.size() + "/" + maxSize + "]";
        }
    }
}
