package at.ixdavan.bauinf.message;

/**
 * Listener for messages posted to some bus
 */
public interface MessageListener {

    /**
     * Called once for each message newly added to the registry.
     */
    void onMessage(Message message);
}
