/*
 * Callback through which an IsuProxy reports its new connection state: disconnected, connected, or
 * all services available.
 */
package com.beltavio.android.backend.comm.ruag.ble;

public interface IsuConnectionListener
{
    public enum ConnectionState
    {
        DISCONNECTED, CONNECTED, ALL_SERVICES_AVAILABLE;
    }

    public void onConnectionStateChanged(IsuProxy u, ConnectionState newState);
}
