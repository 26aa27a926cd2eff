/*
 * Decodes a battery-state GATT characteristic into a charging mode and a charge value. Byte 0
 * holds the mode as an unsigned 8-bit number and byte 1 holds the charge.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public class BatteryState
{
    public enum BatteryMode
    {
        IN_USE(0), CHARGING(1);

        private final int bleValue;


        private BatteryMode(int bleValue)
        {
            this.bleValue = bleValue;
        }


        /**
         * Throws for any characteristic whose UUID is not BATTERY_STATE. Returns null when byte 0
         * is neither 0 nor 1. For example, a byte 0 of 1 yields CHARGING.
         */
        public static BatteryMode fromCharacteristic(BluetoothGattCharacteristic c)
        {
            if (!c.getUuid().equals(GattUuids.BATTERY_STATE))
            {
                throw new IllegalArgumentException("given characteristic must have UUID=" + GattUuids.BATTERY_STATE);
            }

            int modeValue = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            for (BatteryMode m : values())
            {
                if (m.bleValue == modeValue)
                {
                    return m;
                }
            }

            return null;
        }
    }

    private final BatteryMode batteryMode;
    private final int charge;


    /**
     * The mode is decoded first, so a wrong UUID throws before the charge is read. The charge is
     * not range-checked: as an unsigned byte it can be anything from 0 to 255.
     */
    public BatteryState(BluetoothGattCharacteristic c)
    {
        batteryMode = BatteryMode.fromCharacteristic(c);
        charge = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
    }


    public BatteryMode getBatteryMode()
    {
        return batteryMode;
    }


    /**
     * @return charge in %
     */
    public int getCharge()
    {
        return charge;
    }


    @Override
    public String toString()
    {
        return "battery mode: " + batteryMode + " charge: " + charge + "%";
    }
}
