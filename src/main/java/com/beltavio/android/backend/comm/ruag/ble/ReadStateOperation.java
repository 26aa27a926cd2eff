/*
 * Queues reads of the lib event and battery state characteristics, named through the incoming
 * UUIDs of two CallbackInfo entries. One expected callback is registered for each read before it
 * is queued. A missing characteristic is logged and skipped, and the result is true only if both
 * reads were queued. A characteristic-write callback consumes the READ expectation for that UUID
 * and reports false.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import org.apache.log4j.Logger;

public class ReadStateOperation extends AbstractGattOperation {
    private static final Logger logger = Logger.getLogger(ReadStateOperation.class);

    public ReadStateOperation() { }

    @Override
    protected boolean startOperation(BluetoothGattService isuService, GattActionQueue queue) {
        boolean success = false;
        int failures = 0;

        // A failure of the first read leaves success false, and a failure of the second clears it,
        // so both must succeed.
        if (queueRead(isuService, queue, IsuProxy.CallbackInfo.READ_LIB_EVENT)) {
            success = true;
        } else {
            ++failures;
        }

        if (!queueRead(isuService, queue, IsuProxy.CallbackInfo.READ_BATTERY_STATE)) {
            ++failures;
            success = false;
        }

        if (!success) {
            logger.warn("queuing read for " + failures + " characteristics failed");
        }

        return success;
    }

    private boolean queueRead(BluetoothGattService isuService, GattActionQueue queue, IsuProxy.CallbackInfo callbackInfo) {
        boolean success = false;
        // The characteristic comes from the CallbackInfo, so the expectation and the read always
        // refer to the same UUID.
        UUID uuid = callbackInfo.incommingUuid;

        BluetoothGattCharacteristic characteristic = isuService.getCharacteristic(uuid);
        if (characteristic != null) {
            expectCall(callbackInfo);
            queue.readCharacteristic(characteristic);
            success = true;
        } else {
            logger.warn("failed to get characteristic from isuService: " + GattUuids.nameOf(uuid));
        }

        return success;
    }

    @Override
    protected void onCompleted() {

    }

    @Override
    public boolean handleCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();

        // Marks the READ expectation for this UUID as consumed; the method returns false in every
        // case.
        consumeCall(uuid, IsuProxy.CallbackInfo.Call.READ);

        return false;
    }

}
