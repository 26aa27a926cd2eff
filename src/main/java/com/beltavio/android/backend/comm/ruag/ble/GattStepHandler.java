package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

/**
 * This interface should be implemented by all classes that handle the multiple steps of a GATT-processing operation.
 *
 */
public interface GattStepHandler {

	/**
	 * This should be called back by the BluetoothGattCallback when onServicesDiscovered gets called.
	 * @param service
	 * @param queue
	 * @param delegate
	 * @return true if the service was processed and matching with this stepHandler.
	 */
	public boolean handleService(BluetoothGattService service, GattActionQueue queue, ProxyDelegate delegate);

	/**
	 * This should be called back by the BluetoothGattCallback when onCharacteristicRead gets called.
	 * @param characteristic
	 * @param status
	 * @return true if the read operation was handled.
	 */
	public boolean handleCharacteristicRead(BluetoothGattCharacteristic characteristic, int status);

	/**
	 * This should be called back by the BluetoothGattCallback when onCharacteristicWrite gets called.
	 * @param characteristic
	 * @param status
	 * @return true if the write operation was handled.
	 */
	public boolean handleCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status);

	/**
	 * This should be called back by the BluetoothGattCallback when onCharacteristicChanged gets called.
	 * @param characteristic
	 * @return true if the change notification was handled.
	 */
	public boolean handleCharacteristic(BluetoothGattCharacteristic characteristic);

	/**
	 * This should be called back by the BluetoothGattCallback when onDescriptorWrite gets called.
	 * @param descriptor
	 * @param status
	 * @return true if the configuration of characteristic changed notification was handled.
	 */
	public boolean handleDescriptorWrite(BluetoothGattDescriptor descriptor, int status);

	/**
	 * Indicates whether the processing was successful.
	 * @return
	 */
	public boolean isCompleted();

	/**
	 * Indicates whether the processing has been started.
	 * @return true if the first step was queued
	 */
	public boolean isStarted();

	/**
	 * Indicates whether the processing had to abort due to and error.
	 * @return true if the processing failed
	 */
	public boolean isFailed();
}
