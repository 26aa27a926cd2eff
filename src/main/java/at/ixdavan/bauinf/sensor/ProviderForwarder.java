package at.ixdavan.bauinf.sensor;

/**
 * Forwards all data from a {@link SensorSource} to a {@link DataDistributor}, which forwards it 
 * to its {@link SensorConsumer}s.
 * 
 */
class ProviderForwarder extends ChannelConsumer {
    final DataDistributor distributor;
    private final SensorSource provider;


    /**
     * Create new consumer that reads data from <code>provider</code> and forwards it to <code>distributor</code>.
     * @param distributor   the distributor to forward the data to
     * @param provider      the data source object
     */
    public ProviderForwarder(DataDistributor distributor, SensorSource provider) {
        // The base class gets the source to read from, and consume passes each batch on.
        super(provider);

        this.distributor = distributor;
        this.provider = provider;
    }


    /**
     * Forwards given data to attached distributor.
     * @param data      the data read from the provider 
     */
    @Override
    protected void consume(SensorCommand[] data) {
        // The source is passed so the distributor can name it in warnings.
        this.distributor.dispatch(provider, data);
    }
}
