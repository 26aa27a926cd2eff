package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Positioning states calculated from BLE communication.
 */
public enum LibState {


  IMU_WARMUP (0),
  CALIBRATING (1),
  INIT_WALK_POSITIONING (2),
  RELATIVE_POSITIONING (3),
  ABSOLUTE_POSITIONING (4),
  WAIT_FOR_USER_EVENT (5),
  /**
   * A UINT8 read never yields this value, so SHUT_DOWN cannot come from the characteristic.
   */
  SHUT_DOWN (Integer.MAX_VALUE);


  private final int bleValue;

  private LibState(int bleValue) {
    this.bleValue = bleValue;
  }

  /**
   * Retrieve the {@link LibState} signalled py the given
   * {@link BluetoothGattCharacteristic}.
   *
   * @param characteristic
   *            with {@link GattUuids#LIB_STATE_UUID}.
   * @return associated state or null if not state and characteristics value
   *         not matching.
   * @throws IllegalArgumentException
   *             if UUID does not match.
   */
  public static LibState fromCharacteristic(BluetoothGattCharacteristic characteristic) {

    if(! characteristic.getUuid().equals(GattUuids.LIB_STATE)) {
      throw new IllegalArgumentException("given characteristic must have UUID=" + GattUuids.LIB_STATE);
    }
    // Stays null for codes that have no state, for example 6 or 200; callers must handle null.
    LibState foundState = null;
    int code = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    for (LibState s : LibState.values()) {
      if (s.bleValue == code) {
        foundState = s;
        break;
      }
    }
    return foundState;
  }
}
