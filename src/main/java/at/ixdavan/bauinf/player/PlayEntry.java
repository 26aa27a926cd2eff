/*
 * Holds one timestamped payload and the consumer it goes to; a player reads the timestamp to
 * schedule the entry and calls dispatch to hand the payload over.
 */
package at.ixdavan.bauinf.player;

/**
 * A data sample to play back in timely consistent way.
 */
public class PlayEntry
{

    private      long         timestamp;
    private final Object       payload;
    private       DataConsumer listener;

    public PlayEntry(long timestamp, Object payload,
                     DataConsumer listener)
    {
        this.timestamp = timestamp;
        this.payload = payload;
        this.listener = listener;
    }

    public PlayEntry(long timestamp, Object payload)
    {
        // Entries built without a consumer dispatch to one that ignores the payload, so dispatch
        // needs no null check for them.
        this(timestamp, payload, DataConsumer.NO_OP);
    }

    public void setTimestamp(final long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setListener(DataConsumer listener){
        this.listener = listener;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public Object getPayload()
    {
        return payload;
    }

    public void dispatch(){
        listener.accept(payload);
    }
}
