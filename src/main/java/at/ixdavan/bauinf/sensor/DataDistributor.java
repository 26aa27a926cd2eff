package at.ixdavan.bauinf.sensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Reads <i>SensorCommand</i>s from {@link SensorSource}s and forwards them to 
 * their {@link SensorConsumer}s. 
 *         
 */
public class DataDistributor implements ChannelProvider {
    /** logger for this class */
    private static final Logger logger = Logger.getLogger(DataDistributor.class);

    /** all sensor providers that forward data through this channel provider */
    private final List<ProviderForwarder> providers = new ArrayList<ProviderForwarder>();
    
    /** queues of all consumers that are connected to this channel provider */
    private List<BlockingQueue<SensorCommand[]>> consumerQueues = new ArrayList<BlockingQueue<SensorCommand[]>>(); 

    /** if <code>true</code>, read data from sensors but immediately discard them */
    private boolean discarding = true;

    
    /**
     * Create new channel provider that forwards data from <code>sources</code> to the data consumers.
     * @param sources       the sources to add
     */
    public DataDistributor(SensorSource... sources) {
        // add forwarders for all sources
        for (SensorSource source : sources) {
            // Each forwarder is built with this distributor, so every source sends to dispatch.
            this.providers.add(new ProviderForwarder(this, source));
        }
    }


    /**
     * Called from {@link ProviderForwarder#consume} to add data to consumers.
     * @param source   the sensor source that generated the data
     * @param data     the commands read from <code>source</code>
     */
    final void dispatch(SensorSource source, SensorCommand[] data) {
        // Data that arrives before resume is dropped and never queued.
        if (!discarding) {
            synchronized (consumerQueues) {
                for (BlockingQueue<SensorCommand[]> queue : consumerQueues) {
                    // Only a warning, since the queues are unbounded and add always succeeds.
                    if (queue.size() > 5) {
                        logger.warn("channel of provider " + source.getInfo() + " has more than 5 unconsumed data elements");
                    }
                    // Every queue gets the same array instance, not a copy.
                    queue.add(data);
                }
            }

            logger.debug("added data to consumer channels, data size = " + data.length);
        } else {
            logger.debug("data discarded, startUsingData() not yet called");
        }
    }


    /**
     * Create new channel for <tt>consumer</tt> s, to read data from the providers.
     * @return          the new channel, never <code>null</code>
     */
    @Override
    public BlockingQueue<SensorCommand[]> createQueue() {
        // Unbounded, so a slow consumer lets its queue grow without limit.
        LinkedBlockingQueue<SensorCommand[]> channel = new LinkedBlockingQueue<SensorCommand[]>();
        synchronized (consumerQueues) {
            // Sync on the list, because dispatch walks it from forwarder threads.
            this.consumerQueues.add(channel);
        }
        return channel;
    }


    /**
     * Remove queue, to stop forwarding data to it. 
     * @param toRemove  the queue to remove 
     */
    @Override
    public void removeQueue(BlockingQueue<SensorCommand[]> toRemove) {
        synchronized (consumerQueues) {
            consumerQueues.remove(toRemove);
        }
    }


    /**
     * Stop all sensor threads and finish.
     */
    private void closeAll() {
        synchronized (consumerQueues) {
            // stop all providers
            for (ChannelConsumer receiver : providers) {
                receiver.stop();
            }
            // Queues are only detached, and a consumer blocked on one keeps waiting.
            consumerQueues.clear();
        }
    }


    @Override
    protected void finalize() {
        // Runs closeAll again even after stop has already closed everything.
        closeAll();
    }


    @Override
    public void stop() {
        closeAll();
    }
    
    @Override
    public void resume() {
        // start forwarding data from sources to consumers
        discarding = false;
    }
}
