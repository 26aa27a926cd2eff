/*
 * Sends the data for a relative init walk. It writes the start position, then the heading
 * position, then a READY_FOR_INIT_WALK user event, and records each write's expected callback
 * before queuing it. The three writes are queued in that order only when all three characteristics
 * exist. Otherwise nothing is queued and false is returned.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.apache.log4j.Logger;

public class RelativeOperation extends AbstractGattOperation {
    private static final Logger logger = Logger.getLogger(RelativeOperation.class);

    private final IsuPosition startPosition;
    private final IsuPosition headingPosition;

    public RelativeOperation(IsuPosition start, IsuPosition heading) {
        this.startPosition = start;
        this.headingPosition = heading;
    }

    @Override
    protected boolean startOperation(BluetoothGattService isuService, GattActionQueue queue) {
        boolean success = false;

        BluetoothGattCharacteristic startCharacteristic = isuService.getCharacteristic(GattUuids.START_POSITION);
        BluetoothGattCharacteristic headingCharacteristic = isuService.getCharacteristic(GattUuids.HEADING_POSITION);
        BluetoothGattCharacteristic userEvent = isuService.getCharacteristic(GattUuids.USER_EVENT);

        // All three are checked first, so the user event is never queued without both positions.
        if (startCharacteristic != null && headingCharacteristic != null && userEvent != null) {
            expectCall(IsuProxy.CallbackInfo.WRITE_START_POS);
            queue.writeCharacteristic(startCharacteristic, startPosition.toBytes());

            expectCall(IsuProxy.CallbackInfo.WRITE_HEADING_POS);
            queue.writeCharacteristic(headingCharacteristic, headingPosition.toBytes());

            // The user event is queued last, after both position writes.
            expectCall(IsuProxy.CallbackInfo.WRITE_READY_FOR_INIT_WALK);
            queue.writeCharacteristic(userEvent, UserEvent.READY_FOR_INIT_WALK.toBytes());

            success = true;
        }

        return success;
    }

    @Override
    protected void onCompleted() {
        logger.info("init walk data and event sent to ISU");
    }
}
