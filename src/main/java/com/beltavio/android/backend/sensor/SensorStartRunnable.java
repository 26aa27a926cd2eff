/*
 * Action for the no-sensor entry: it starts no sensor and only resets positions and tells the
 * activity that the position was cleared.
 */
package com.beltavio.android.backend.sensor;

import com.beltavio.android.backend.BackgroundService;

class SensorStartRunnable implements Runnable {
    final BluetoothSensorDialog owner;

    SensorStartRunnable(BluetoothSensorDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        BackgroundService.getActivity().resetPositions();
        BackgroundService.getActivity().onPositionCleared();
    }
}
