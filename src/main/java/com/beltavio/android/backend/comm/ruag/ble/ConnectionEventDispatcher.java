/*
 * Unpacks a posted ConnectionEvent, expected as the first argument, and forwards its proxy and
 * state to one connection listener.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import at.ixdavan.bauinf.utils.ObserverNotifier;

class ConnectionEventDispatcher implements ObserverNotifier<IsuConnectionListener> {
    @Override
    public void dispatch(IsuConnectionListener listener, Object... objects) {
        ConnectionEvent event = (ConnectionEvent) objects[0];
        listener.onConnectionStateChanged(event.proxy, event.state);
    }
}
