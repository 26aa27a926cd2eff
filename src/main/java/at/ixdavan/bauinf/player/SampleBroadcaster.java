package at.ixdavan.bauinf.player;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorSource;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A data consumer that is able to distribute the same data to multiple consumers
 * via multiple  blocking queues.
 */
public class SampleBroadcaster implements DataConsumer, SensorSource
{
    private static final Logger logger = Logger.getLogger(SampleBroadcaster.class);

    private final SensorId source;

    /**
     * Copy-on-write array: every add or remove swaps in a new array under the lock, so a given
     * array is never resized.
     */
    private SynchronousQueue<SensorCommand[]>[] queues = newQueueArray(0);

    private boolean closed = false;

    private boolean open = true;

    public SampleBroadcaster(SensorId source)
    {
        this.source = source;
    }


    /**
     * Add a new listener that can retrieve its own queue from this broadcaster.
     *
     * @return a blocking queue to consume for data broadcasts from this instance
     */
    @Override
    public synchronized BlockingQueue<SensorCommand[]> createQueue()
    {
        final SynchronousQueue<SensorCommand[]> queue = new SynchronousQueue<SensorCommand[]>();
        final int oldLength = queues.length;
        final SynchronousQueue<SensorCommand[]>[] newQueues = newQueueArray(oldLength + 1);
        System.arraycopy(queues, 0, newQueues, 0, oldLength);
        newQueues[oldLength] = queue;
        queues = newQueues;
        return queue;
    }

    @SuppressWarnings("unchecked")
    private SynchronousQueue<SensorCommand[]>[] newQueueArray(int size)
    {
        return (SynchronousQueue<SensorCommand[]>[]) new SynchronousQueue[size];
    }

    private synchronized boolean hasQueue(BlockingQueue<SensorCommand[]> queue)
    {
        boolean found = false;
        for (SynchronousQueue<SensorCommand[]> q : queues)
        {
            if (q == queue)
            {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public synchronized void stop()
    {
        // Once closed, accept() drops every item and nothing here reopens the broadcaster.
        closed = true;
    }


    @Override
    public synchronized void resume()
    {
        // This clears open, which is what allows accept() to forward data; until then all items
        // are dropped.
        open = false;
    }

    @Override
    public SensorId getInfo()
    {
        return source;
    }

    @Override
    public synchronized void removeQueue(final BlockingQueue<SensorCommand[]> queue)
    {
        // The array is shrunk by one, so removing a queue that is not registered would overflow
        // the new array.
        assert hasQueue(queue);
        final SynchronousQueue<SensorCommand[]>[] newQueues = newQueueArray(queues.length - 1);
        int i = 0;
        for (SynchronousQueue<SensorCommand[]> q : queues)
        {
            if( queue != q ) {
                newQueues[i] = q;
                i++;
            }
        }
        queues = newQueues;
    }

    @Override
    public void flush()
    {
        // every item is handed to the queues as it arrives, nothing is buffered
    }

    @Override
    public void accept(final Object dataItem)
    {
        // Each payload is wrapped as a one-element array because the queues carry SensorCommand
        // arrays.
        SensorCommand[] item = {(SensorCommand) dataItem};
        final SynchronousQueue<SensorCommand[]>[] current;
        synchronized (this) {
            if (closed) return;
            if (open) return;
            current = queues;
        }
        if( current.length == 0 )
        {
            logger.warn("no consumers available");
        }else {
            // SynchronousQueue hands over only when a reader takes the item, so one slow consumer
            // holds every other consumer; a queue removed meanwhile is skipped.
            for (SynchronousQueue<SensorCommand[]> queue : current) {
                SensorCommand[] i = item;
                while (i != null && hasQueue(queue)) {
                    try {
                        if (queue.offer(i, 100, TimeUnit.MILLISECONDS)) {
                            i = null;
                        }
                    } catch (InterruptedException e) {
                        logger.error("waiting should never be interrupted", e);
                    }
                }
            }
        }
        // notify waiting readers
        synchronized (this) {
            notify();
        }
    }
}
