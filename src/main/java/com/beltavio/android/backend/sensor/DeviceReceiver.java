/*
 * Receives the Bluetooth broadcasts registered by BluetoothSensorDialog and keeps its device lists
 * in step with discovery. Found devices that have a name are recorded, and new ones trigger a
 * rebuild of the list. At the end of each round, devices not seen again are dropped, the list is
 * rebuilt and the next round starts. Adapter state changes are only logged.
 */
package com.beltavio.android.backend.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class DeviceReceiver extends BroadcastReceiver {
    final BluetoothSensorDialog owner;

    DeviceReceiver(BluetoothSensorDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the bluetoothDevice object from the Intent
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String deviceName = device.getName();
            String deviceKey = deviceName + '\n' + device.getAddress();
            // Unnamed devices are ignored, matching filterDevicesByType, which also skips devices
            // without a name.
            if (deviceName != null && !deviceName.isEmpty()) {
                Log.d(BluetoothSensorDialog.LOG_TAG, "Bluetooth discovery ACTION_FOUND new" +
                        " device: " + deviceName);

                synchronized (owner.discoveredDevices) {
                    // Only a device not yet known changes the chooser, so a rebuild runs once per
                    // new device, while every sighting is appended to foundDevices for this round.
                    if (!owner.discoveredDevices.contains(device)) {
                        owner.discoveredDevices.add(device);
                        owner.buildSensorList();
                    }
                    owner.foundDevices.add(device);
                }
                owner.devicesByKey.put(deviceKey, device);
                owner.keysByDevice.put(device, deviceKey);
            }

            // When discovery is finished, re-start it
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Example: discoveredDevices [A, B] and this round's foundDevices [A] give lostDevices
            // [B], and discoveredDevices becomes a copy of [A].
            List<BluetoothDevice> lostDevices = new ArrayList<BluetoothDevice>();
            synchronized (owner.discoveredDevices) {
                // Find all devices we no longer see
                for (BluetoothDevice device : owner.discoveredDevices) {
                    if (!owner.foundDevices.contains(device)) {
                        lostDevices.add(device);
                    }
                }

                // Replace existing list with newly discovered devices
                owner.discoveredDevices = new ArrayList<BluetoothDevice>(
                        owner.foundDevices);
            }
            // Clean up our secondary maps for all lost devices
            for (BluetoothDevice lostDevice : lostDevices) {
                String deviceKey = owner.keysByDevice.get(lostDevice);
                owner.devicesByKey.remove(deviceKey);
                owner.keysByDevice.remove(lostDevice);
            }
            owner.buildSensorList();
            // Starting the next round here keeps scanning going until the dialog is dismissed.
            owner.doDiscovery();
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final int state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            Log.d(BluetoothSensorDialog.LOG_TAG,
                    "Bluetooth state changed to " + state);
        }
    }
}
