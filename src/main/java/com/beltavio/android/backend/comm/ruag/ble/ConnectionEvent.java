/*
 * Carries one proxy together with its new connection state as a single event object for listener
 * dispatch.
 */
package com.beltavio.android.backend.comm.ruag.ble;

public class ConnectionEvent {
    final IsuProxy proxy;
    final IsuConnectionListener.ConnectionState state;

    ConnectionEvent(IsuProxy proxy, IsuConnectionListener.ConnectionState state) {
        this.proxy = proxy;
        this.state = state;
    }
}
