package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.utils.ObserverAdapter;
import at.ixdavan.bauinf.utils.ObserverList;

/**
 * Provides a way to notify {@link at.ixdavan.bauinf.comm.ConnectionStatusListener}s in an
 * asynchronous way about connection state changes. A single thread is used for sending the
 * notification messages, which is owned by this instance.
 *
 */
class ConnectionStatusEventQueue
        extends ObserverAdapter<ConnectionStatusEventQueue.StatusEvent, ConnectionStatusListener> {

    /**
     * The constructor is private so that instances come only from create(), which names the
     * dispatch thread.
     */
    private ConnectionStatusEventQueue() {
        super(
                new ObserverList<ConnectionStatusListener>(
                                new ConnectionEventDispatcher()));
    }

    /**
     * Sends the message that the connection to the given host has been lost and labels the
     * event by the given connection control <code>cc</code>.
     *
     * @param cc the connection control which lost the connection
     * @param host the host that has been disconnected
     */
    public void postLostConnection(ConnectionControl cc, PeerAddress host) {
        // post only queues the event; listeners run later on the queue's own thread, not on the
        // caller's.
        post(new StatusEvent(cc, StatusEvent.Type.LOST_CONNECTION, host));
    }

    /**
     * Sends the message that a connection with the given host has been established and labels the
     * event by the given connection control <code>cc</code>.
     *
     * @param cc the connection control which established the connection
     * @param host the host which is connected by now
     */
    public void postNewConnection(ConnectionControl cc, PeerAddress host) {
        post(new StatusEvent(cc, StatusEvent.Type.NEW_CONNECTION, host));
    }

    /**
     * Creates an instance and sets it's reader thread name to a meaningful value.
     *
     * @return an instance of this class
     */
    public static ConnectionStatusEventQueue create() {
        ConnectionStatusEventQueue queue = new ConnectionStatusEventQueue();
        // The cast relies on setThreadName returning this same instance.
        return (ConnectionStatusEventQueue) queue.setThreadName("connection status queue");
    }

    /**
     * Exposes details of changes in the connection state.
     *
     */
    public static class StatusEvent {
        public final ConnectionControl connection;
        public final Type type;
        public final PeerAddress host;

        /**
         * Events are immutable once built, so they can be handed to the dispatch thread without
         * copying.
         */
        StatusEvent(ConnectionControl conn, Type type, PeerAddress host) {
            this.connection = conn;
            this.type = type;
            this.host = host;
        }

        /**
         * Constants for the type of state changes.
         *
         */
        public enum Type {
            NEW_CONNECTION,
            LOST_CONNECTION
        }

    }

}
