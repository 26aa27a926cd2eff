/*
 * Decodes the error-code characteristic, read as an unsigned 32-bit value at offset 0, into an
 * Error constant.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/*
 * maps the BLE value of the error characteristic to an enum value,
 * unknown values map to UNKNOWN_ERROR
 */
public enum Error
{

    NO_ERROR(0), UNKNOWN_ERROR(-1);

    private final int bleValue;


    private Error(int bleValue)
    {
        this.bleValue = bleValue;
    }


    public int getBleValue()
    {
        return bleValue;
    }


    /**
     * Throws for any characteristic whose UUID is not ERROR_CODE. Only a read value of 0 gives
     * NO_ERROR; every other value ends as UNKNOWN_ERROR, either through the loop or through the
     * fallback return.
     */
    public static Error fromCharacteristic(BluetoothGattCharacteristic c)
    {
        if (!c.getUuid().equals(GattUuids.ERROR_CODE))
        {
            throw new IllegalArgumentException("given characteristic must have UUID=" + GattUuids.ERROR_CODE);
        }

        int bleValue = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);

        for (Error e : values())
        {
            if (e.bleValue == bleValue)
            {
                return e;
            }
        }

        return UNKNOWN_ERROR;
    }
}
