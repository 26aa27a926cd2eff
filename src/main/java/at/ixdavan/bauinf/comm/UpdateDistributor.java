package at.ixdavan.bauinf.comm;

/**
 * Receives the updates an {@link at.ixdavan.bauinf.forwarder.UpdateForwarder} hands on: to all
 * peers through {@link #handleContext} and to one new peer through {@link #acceptPeer}.
 */
public interface UpdateDistributor extends FilterListener
{
}
