/*
 * Encodes user inputs for the device as single-byte values through toBytes.
 */
package com.beltavio.android.backend.comm.ruag.ble;

// user inputs
public enum UserEvent {
  START_RELATIVE_POSITIONING(0),
  READY_FOR_INIT_WALK(1),
  START_REINIT(2),
  ;

  private final int bleValue;

  private UserEvent(int bleValue) {
    this.bleValue = bleValue;
  }

  public byte[] toBytes() {
    // The cast keeps only the low 8 bits; the values 0 to 2 fit unchanged.
    return new byte[] { (byte) bleValue };
  }
}
