package at.ixdavan.bauinf.player;

/**
 * An object that accepts some data, usually from some data session.
 */
public interface DataConsumer
{
    /**
     * Shared consumer that discards every item; used as the default target for PlayEntry.
     */
    final static DataConsumer NO_OP = new DataConsumer()
    {
        @Override
        public void accept(Object dataItem){}
    };

    void accept(Object dataItem);
}
