/*
 * Connects a Memsense W2 IMU over Bluetooth in two rounds. A first socket is opened only to run
 * the inherited configuration check and is then closed with the sensor paused. A second socket is
 * then opened and its streams are handed to the inherited start. connected reports whether that
 * start returned without an IOException.
 */
package com.beltavio.android.backend.sensor;

import java.io.IOException;

import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2SensorSetup;
import com.beltavio.android.backend.utils.bluetooth.BluetoothConnectActivity;

import org.apache.log4j.Logger;

public class MemsenseW2BtSensor extends MemsenseW2SensorSetup
{
    private static final Logger log = Logger.getLogger(MemsenseW2BtSensor.class);
    private boolean connected = false;

    /**
     * Tests the connection to the device first, then connects to it.
     *
     * @param imuAddress
     * @param useSecure
     */
    public MemsenseW2BtSensor(final String imuAddress, final boolean useSecure)
    {
        // Uses its own socket, which testConnection closes before connect opens a new one.
        testConnection(imuAddress, useSecure);

        connect(imuAddress, useSecure);
    }

    /**
     * Returns early with connected still false when no socket was obtained; otherwise start
     * receives the provider and the socket's output and input streams.
     */
    protected void connect(final String imuAddress, final boolean useSecure)
    {
        BluetoothImuSensor deviceProvider = null;
        BluetoothConnectActivity btData = new BluetoothConnectActivity(imuAddress, useSecure);

        // Without a socket there is nothing to start, so connect returns and connected stays
        // false.
        if ( btData.socket != null )
        {
            deviceProvider = new BluetoothImuSensor(btData.socket);
        }
        else
        {
            log.error("Bluetooth connection failed for " + imuAddress);
            return;
        }

        try
        {
            // from super
            super.start(deviceProvider,
                        deviceProvider.socket.getOutputStream(),
                        deviceProvider.socket.getInputStream(),
                        "MemsenseW2BT");
            // Reached only if both stream getters and start returned normally.
            connected = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns checkConfiguration's answer, or false when no socket exists or a stream cannot be
     * opened; errors from closing or pausing are printed and leave the result unchanged.
     */
    private boolean testConnection(final String imuAddress, final boolean useSecure)
    {
        BluetoothConnectActivity btData = new BluetoothConnectActivity(imuAddress, useSecure);
        boolean result = false;

        if ( btData.socket != null )
        {
            try
            {
                result = checkConfiguration(btData.socket.getOutputStream(), btData.socket.getInputStream());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            btData.socket.close();
            this.pause();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;

    }

    public boolean isConnected()
    {
        return connected;
    }
}
