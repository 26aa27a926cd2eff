/*
 * Action stored for each selectable sensor entry. It runs the optional pre-start action first, so
 * settings such as the W2 ranges are in place, then starts the sensor of the chosen type at the
 * given address, which is null for internal and network sources. It then resets positions and
 * reactivates sensor access when restartAfter is set.
 */
package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.SensorType;

import com.beltavio.android.backend.BackgroundService;

class SensorSelectRunnable implements Runnable {
    final BluetoothSensorDialog owner;
    final Runnable nextAction;
    final SensorType sensorType;
    final String sensorAddress;
    final boolean restartAfter;

    SensorSelectRunnable(BluetoothSensorDialog owner, Runnable nextAction, SensorType sensorType, String sensorAddress, boolean restartAfter) {
        this.owner = owner;
        this.nextAction = nextAction;
        this.sensorType = sensorType;
        this.sensorAddress = sensorAddress;
        this.restartAfter = restartAfter;
    }

    @Override
    public void run() {
        if(nextAction != null) nextAction.run();
        BackgroundService.getSensorAccess().startSensor(sensorType, sensorAddress);
        BackgroundService.getActivity().resetPositions();
        if (restartAfter) {
            BackgroundService.getSensorAccess().setActive(true);
        }
    }
}
