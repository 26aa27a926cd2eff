package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.beltavio.android.backend.comm.ruag.ble.IsuProxy.CallbackInfo;

import org.apache.log4j.Logger;

/**
 * This class is an operation for sending the current user's position to the ISU.
 */
public class SetCurrentPositionAction extends AbstractGattOperation {

	/**
	 * The logger.
	 */
	private final static Logger logger = Logger.getLogger(SetCurrentPositionAction.class);

	private final IsuPosition position;

	/**
	 *
	 * @param position
	 */
	public SetCurrentPositionAction(final IsuPosition position) {
		this.position = position;
	}
	/**
	 * @param srv the service instance.
	 * @param actionQueue the action queue.
	 * @return false if the characteristic does not exist.
	 */
	@Override
	protected boolean startOperation(BluetoothGattService srv, GattActionQueue actionQueue) {
		boolean result = false;
		// Only the current-position characteristic is needed; without it the method returns false
		// and queues nothing.
		BluetoothGattCharacteristic targetCharacteristic = srv.getCharacteristic(GattUuids.CURRENT_POSITION);
		if (targetCharacteristic != null) {
			// Registered before the write, so the write callback finds its expectation.
			expectCall(CallbackInfo.WRITE_CURRENT_POSITION);
			actionQueue.writeCharacteristic(targetCharacteristic, position.toBytes());
			result = true;
		}
		return result;
	}

	@Override
	protected void onCompleted() {
		logger.info("current position successfully set.");
	}
}
