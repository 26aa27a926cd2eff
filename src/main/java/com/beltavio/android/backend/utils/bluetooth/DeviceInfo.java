/*
 * Record of one discovered device in the activity's devices array, read by address for connecting
 * and for duplicate checks.
 */
package com.beltavio.android.backend.utils.bluetooth;

import com.beltavio.android.backend.utils.AppHelper;

class DeviceInfo
{
    String name;
    String address;
    int kind;

    private final BluetoothConnectActivity owner;

    DeviceInfo(BluetoothConnectActivity owner, String name, String address)
    {
        this.owner = owner;
        this.name = name;
        this.address = address;
    }

    /**
     * The receiver uses this form for each new device; unlike the three-argument form, it also
     * shows a toast.
     */
    DeviceInfo(BluetoothConnectActivity owner, String name, String address, int kind)
    {
        this.owner = owner;
        this.name = name;
        this.address = address;
        this.kind = kind;

        AppHelper.showToast("BT Device " + name + " ("+address+") found.");
    }
}
