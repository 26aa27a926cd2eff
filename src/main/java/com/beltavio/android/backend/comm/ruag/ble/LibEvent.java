package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public enum LibEvent {

  IMU_WARMUP_STARTED(0),
  IMU_WARMUP_COMPLETED(1),
  START_CALIBRATION(2),
  CALIBRATION_COMPLETED(3),
  START_INIT_WALK(7),
  INIT_WALK_CONTINUED(8),
  INIT_WALK_COMPLETED(9),
  CURRENT_POSITION_SET(13),
  RELATIVE_POSITIONING_STARTED(14),
  /**
   * Never sent by the device: the value lies outside the UINT8 range read from the characteristic,
   * and it is only posted locally by shutdown().
   */
  SHUTDOWN_COMPLETED(Integer.MAX_VALUE - 1),
  UNKNOWN_EVENT(Integer.MAX_VALUE);

  private final int bleValue;

 private LibEvent(int bleValue) {
   this.bleValue = bleValue;
 }

 /**
  * Retrieve the {@link LibEvent} signalled py the given
  * {@link BluetoothGattCharacteristic}.
  *
  * @param characteristic
  *            with {@link GattUuids#LIB_EVENT_UUID}.
  * @return associated event or {@link LibEvent#UNKNOWN_EVENT} if
  *         characteristic's integer value unknown.
  * @throws IllegalArgumentException
  *             if UUID does not match.
  */
 public static LibEvent fromCharacteristic(BluetoothGattCharacteristic characteristic) {
   // Codes absent from the table, for example 4 or 10, map to UNKNOWN_EVENT.
   LibEvent foundEvent = UNKNOWN_EVENT;
   if(! characteristic.getUuid().equals(GattUuids.LIB_EVENT)) {
       throw new IllegalArgumentException("given characteristic must have UUID=" + GattUuids.LIB_EVENT);
     }
     // Only the first byte is read, as unsigned, so the code is always between 0 and 255.
     int code = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
   for (LibEvent e : LibEvent.values()) {
       if (e.bleValue == code) {
         foundEvent = e;
         break;
       }
     }
   return foundEvent;
 }
}
