package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.beltavio.android.backend.comm.ruag.ble.IsuProxy.CallbackInfo;

import org.apache.log4j.Logger;

/**
 * This class represents an operation that will set the start and heading position of the ISU and signal it that
 * the user is ready for walking again.
 *
 */
public class ReinitWalkAction extends AbstractGattOperation {

	/**
	 * The logger.
	 */
	private final static Logger logger = Logger.getLogger(ReinitWalkAction.class);

	private final IsuPosition startPosition;
	private final IsuPosition headingPosition;

	/**
	 *
	 * @param startPosition
	 * @param headingPosition
	 */
	public ReinitWalkAction(final IsuPosition startPosition, final IsuPosition headingPosition) {
		this.startPosition = startPosition;
		this.headingPosition = headingPosition;
	}

	/**
	 * @param srv the service instance.
	 * @param actionQueue the action queue.
	 * @return false if non existing chars.
	 */
	@Override
	protected boolean startOperation(BluetoothGattService srv, GattActionQueue actionQueue) {
		// Stays false when any of the three characteristics is missing; nothing is queued in that
		// case.
		boolean result = false;

		BluetoothGattCharacteristic startCharacteristic = srv.getCharacteristic(GattUuids.START_POSITION);
		BluetoothGattCharacteristic headingCharacteristic = srv.getCharacteristic(GattUuids.HEADING_POSITION);
		BluetoothGattCharacteristic ctrlCharacteristic = srv.getCharacteristic(GattUuids.USER_EVENT);
		// All three characteristics are needed, so a partial reinit is never queued.
		if ((startCharacteristic != null) && (headingCharacteristic != null) && (ctrlCharacteristic != null)) {
			// 1st we request the reinit-event for the ISU:
			expectCall(CallbackInfo.WRITE_START_REINIT);
			// The control characteristic is written twice, first and last. The reinit event must
			// come before the positions and the ready event after them. Each expectCall is
			// registered before its write, so the callback for that write is already expected when
			// it arrives.
			actionQueue.writeCharacteristic(ctrlCharacteristic, UserEvent.START_REINIT.toBytes());

			// 2nd step is sending over the starting position
			expectCall(CallbackInfo.WRITE_START_POS);
			actionQueue.writeCharacteristic(startCharacteristic, startPosition.toBytes());

			// after that comes the heading position
			expectCall(CallbackInfo.WRITE_HEADING_POS);
			// Heading follows the start position; the order of writes matches the order of the
			// expected calls.
			actionQueue.writeCharacteristic(headingCharacteristic, headingPosition.toBytes());

			// and signalling that the user is ready to continue walking.
			expectCall(CallbackInfo.WRITE_READY_FOR_INIT_WALK);
			actionQueue.writeCharacteristic(ctrlCharacteristic, UserEvent.READY_FOR_INIT_WALK.toBytes());

			result = true;
		}
		return result;
	}

	@Override
	protected void onCompleted() {
		logger.info("re-init walk data and event sent to ISU");
	}
}
