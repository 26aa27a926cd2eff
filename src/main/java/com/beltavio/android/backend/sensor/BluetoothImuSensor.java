/*
 * Lets a SensorCommand talk to a Bluetooth IMU over a socket that is already connected: accept
 * hands the socket's streams to the command and reports whether it still runs, and reset closes
 * the socket. The static fields hold per-device addresses read from the General configuration,
 * with built-in fallbacks used when a property is absent.
 */
package com.beltavio.android.backend.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorDataFilter;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.utils.AppHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sensor data filter backed by a Bluetooth socket. Also holds the configured
 * default addresses of the supported Bluetooth IMU devices.
 */
public class BluetoothImuSensor implements SensorDataFilter {

    /**
     * Read once when the class loads; SensorPackage uses these when a start request carries no
     * address.
     */
    public static final String MEMSENSE_BT_IMU_MAC_ADDRESS = ConfigRegistry.getConfig("General").getProperty("memsense_bt_imu_mac_address", "00:1B:35:04:10:03");
    public static final String MEMSENSE_W2_BT_IMU_MAC_ADDRESS = ConfigRegistry.getConfig("General").getProperty("memsense_w2_bt_imu_mac_address", "00:A0:96:3D:F6:36");
    public static final String LPMS_BT_IMU_MAC_ADDRESS = ConfigRegistry.getConfig("General").getProperty("lpms_bt_imu_mac_address", "00:06:66:45:D2:87");
    public static final String YEI_BT_IMU_MAC_ADDRESS = ConfigRegistry.getConfig("General").getProperty("yei_bt_imu_mac_addres", "00:06:66:07:B2:F6");

    protected BluetoothSocket socket = null;

    public BluetoothImuSensor(final BluetoothSocket socket) {
        super();
        this.socket = socket;
        final BluetoothAdapter bluetoothAdapter = AppHelper.getBluetoothAdapter();
        // Stops any device discovery running on the adapter before the socket is used.
        bluetoothAdapter.cancelDiscovery();
    }

    @Override
    public boolean accept(final SensorCommand request) {
        boolean result = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        // Without an input stream the command is not run and accept returns false.
        if (in != null) {
            request.execute(out, in);
            result = request.getRunning();
        }
        return result;
    }

    @Override
    public void reset() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            // Cleared even when close fails, so a second reset does nothing.
            socket = null;
        }
    }

}
