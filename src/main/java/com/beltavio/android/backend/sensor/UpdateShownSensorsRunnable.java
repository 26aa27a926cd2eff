/*
 * Replaces the contents of shownSensors with the new labels on the UI thread and notifies the
 * adapter; the list is changed in place because the adapter holds that same list.
 */
package com.beltavio.android.backend.sensor;

import java.util.List;

class UpdateShownSensorsRunnable implements Runnable {
    final BluetoothSensorDialog owner;
    final List sensors;

    UpdateShownSensorsRunnable(BluetoothSensorDialog owner, List sensors) {
        this.owner = owner;
        this.sensors = sensors;
    }

    @Override
    public void run() {
        owner.shownSensors.clear();
        owner.shownSensors.addAll(sensors);
        owner.sensorAdapter.notifyDataSetChanged();
    }
}
