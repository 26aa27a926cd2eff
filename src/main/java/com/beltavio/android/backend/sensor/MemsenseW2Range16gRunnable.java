/*
 * Pre-start action for the W2 entry labeled 16g, 2000deg/s. It writes a 16 g accelerometer range
 * and a 2000 deg/s gyro range into the General config, then calls
 * MEMSENSE_W2_DATA.initConverters(); SensorSelectRunnable runs it before starting the sensor.
 */
package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2IMUCmd.MEMSENSE_W2_DATA;
import at.ixdavan.bauinf.utils.ConfigRegistry;

class MemsenseW2Range16gRunnable implements Runnable {
    final BluetoothSensorDialog owner;

    MemsenseW2Range16gRunnable(BluetoothSensorDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ConfigRegistry.getConfig("General").setProperty("memsense_w2_acc_range_g", 16);
        ConfigRegistry.getConfig("General").setProperty("memsense_w2_gyro_range_deg_per_sec", 2000);
        MEMSENSE_W2_DATA.initConverters();
    }
}
