/*
 * Starts ISU setup by enabling notifications on six characteristics of the ISU service: lib event,
 * position, battery state, GPS mode, energy mode and error code. For each characteristic that is
 * found, it first records an expected descriptor-write callback and then queues the notification
 * request. A missing characteristic is logged and skipped, and the remaining ones are still tried.
 * The result is true only if all six were found; otherwise a warning reports how many failed.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import org.apache.log4j.Logger;

class InitOperation extends AbstractGattOperation {
    private static final Logger logger = Logger.getLogger(InitOperation.class);

    public InitOperation() {
    }

    @Override
    public boolean startOperation(BluetoothGattService isuService, GattActionQueue queue) {
        boolean success = false;
        int notificationFailures = 0;

        // success is taken from the first registration and is only cleared afterwards, so any
        // single failure makes the whole result false.
        if (registerNotification(isuService, queue, GattUuids.LIB_EVENT)) {
            success = true;
        } else {
            ++notificationFailures;
        }

        if (!registerNotification(isuService, queue, GattUuids.POSITION)) {
            ++notificationFailures;
            success = false;
        }

        if (!registerNotification(isuService, queue, GattUuids.BATTERY_STATE)) {
            ++notificationFailures;
            success = false;
        }

        if (!registerNotification(isuService, queue, GattUuids.GPS_MODE)) {
            ++notificationFailures;
            success = false;
        }

        if (!registerNotification(isuService, queue, GattUuids.ENERGY_MODE)) {
            ++notificationFailures;
            success = false;
        }

        if (!registerNotification(isuService, queue, GattUuids.ERROR_CODE)) {
            ++notificationFailures;
            success = false;
        }

        if (!success) {
            logger.warn("registration for " + notificationFailures + " characteristics failed");
        }

        return success;
    }

    /**
     * The expectation is registered before the request is queued, one per characteristic.
     */
    private boolean registerNotification(BluetoothGattService isuService, GattActionQueue queue, UUID characteristicUuid) {
        boolean success = false;

        BluetoothGattCharacteristic characteristic = isuService.getCharacteristic(characteristicUuid);
        if (characteristic != null) {
            expectCall(IsuProxy.CallbackInfo.WRITE_NOTIFICATION_DESCRIPTOR);
            queue.setNotification(characteristic, true);
            // true here only means the request was queued; the device's answer comes through the
            // later descriptor-write callback.
            success = true;
        } else {
            logger.warn("failed to get characteristic from isuService: " + GattUuids.nameOf(characteristicUuid));
        }

        return success;
    }

    @Override
    protected void onCompleted() {
        logger.info("BLE <-> RUAG ISU initialization completed.");
    }
}
