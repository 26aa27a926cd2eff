/*
 * Queue of connection-state listeners. create builds the adapter over an observer list that uses
 * the connection dispatcher and gives it a name. postConnectionState wraps a proxy and state into
 * one event and posts it to that list.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import at.ixdavan.bauinf.utils.ObserverAdapter;
import at.ixdavan.bauinf.utils.ObserverList;

class ConnectionListeners
        extends ObserverAdapter<ConnectionEvent, IsuConnectionListener> {
    private ConnectionListeners() {
        super(new ObserverList<IsuConnectionListener>(new ConnectionEventDispatcher()));
    }

    public static ConnectionListeners create() {
        return (ConnectionListeners) new ConnectionListeners().withName("ISU connection event queue");
    }

    public synchronized void postConnectionState(IsuProxy proxy, IsuConnectionListener.ConnectionState state) {
        super.post(new ConnectionEvent(proxy, state));
    }
}
