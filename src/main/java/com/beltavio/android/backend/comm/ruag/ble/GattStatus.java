/*
 * Turns numeric GATT status codes and Bluetooth profile connection states into readable names for
 * log messages. Two static maps are filled once when the class loads and are only read afterwards.
 * Each describe method looks a code up in its map. For a code with no entry it returns a text
 * holding the raw number, so callers never receive null.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * The annotation silences the Android lint hint to use SparseArray for these Integer-keyed maps.
 */
@SuppressLint("UseSparseArrays")
public class GattStatus {
    /**
     * Entries are not in numeric order, so check for an existing key before adding one; a second
     * put for the same key silently replaces the name.
     */
    private static final Map<Integer, String> statusNames = new HashMap<Integer, String>();
    /**
     * Keyed by the BluetoothProfile STATE_ constants.
     */
    private static final Map<Integer, String> connectionStateNames = new HashMap<Integer, String>();

    static {
		/* GATT status codes */
        statusNames.put(0, "GATT_SUCCESS");
        statusNames.put(0x01, "GATT_INVALID_HANDLE");
        statusNames.put(0x02, "GATT_READ_NOT_PERMITTED");
        statusNames.put(0x03, "GATT_WRITE_NOT_PERMITTED");
        statusNames.put(0x04, "GATT_INVALID_PDU");
        statusNames.put(0x05, "GATT_INSUFFICIENT_AUTHENTICATION");
        statusNames.put(0x06, "GATT_REQUEST_NOT_SUPPORTED");
        statusNames.put(0x07, "GATT_INVALID_OFFSET");
        statusNames.put(0x08, "GATT_INSUF_AUTHORIZATION");
        statusNames.put(0x09, "GATT_PREPARE_Q_FULL");
        statusNames.put(0x0A, "GATT_NOT_FOUND");
        statusNames.put(0x0B, "GATT_NOT_LONG");
        statusNames.put(0x0C, "GATT_INSUF_KEY_SIZE");
        statusNames.put(0x0D, "GATT_INVALID_ATTRIBUTE_LENGTH");
        statusNames.put(0x0E, "GATT_ERR_UNLIKELY");
        statusNames.put(0x10, "GATT_UNSUPPORT_GRP_TYPE");
        statusNames.put(0x11, "GATT_INSUF_RESOURCE");
        statusNames.put(0x87, "GATT_ILLEGAL_PARAMETER");
        statusNames.put(0x80, "GATT_NO_RESOURCES");
        statusNames.put(0x81, "GATT_INTERNAL_ERROR");
        statusNames.put(0x82, "GATT_WRONG_STATE");
        statusNames.put(0x83, "GATT_DB_FULL");
        statusNames.put(0x84, "GATT_BUSY");
        statusNames.put(0x85, "GATT_ERROR");
        statusNames.put(0x86, "GATT_CMD_STARTED");
        statusNames.put(0x88, "GATT_PENDING");
        statusNames.put(0x89, "GATT_AUTH_FAIL");
        statusNames.put(0x8A, "GATT_MORE");
        statusNames.put(0x8B, "GATT_INVALID_CFG");
        statusNames.put(0x8C, "GATT_SERVICE_STARTED");
        statusNames.put(0x8D, "GATT_ENCRYPED_NO_MITM");
        statusNames.put(0x8E, "GATT_NOT_ENCRYPTED");
        statusNames.put(0x0F, "GATT_INSUFFICIENT_ENCRYPTION");
        statusNames.put(0x8F, "GATT_CONNECTION_CONGESTED");

		/* status code defined by the Android SDK */
        statusNames.put(0x0101, "GATT_FAILURE");

        // Keys come from the platform constants rather than literals, so the names follow the SDK
        // values.
        connectionStateNames.put(BluetoothProfile.STATE_DISCONNECTED, "STATE_DISCONNECTED");
        connectionStateNames.put(BluetoothProfile.STATE_CONNECTING, "STATE_CONNECTING");
        connectionStateNames.put(BluetoothProfile.STATE_CONNECTED, "STATE_CONNECTED");
        connectionStateNames.put(BluetoothProfile.STATE_DISCONNECTING, "STATE_DISCONNECTING");
    }

    /**
     * Example: 0x85 gives GATT_ERROR, while 0x12, which has no entry, gives "unknown status (18)",
     * with the number printed in decimal.
     */
    public static String describeStatus(int state) {
        String stateName = statusNames.get(state);

        if (stateName == null) {
            stateName = "unknown status (" + state + ")";
        }

        return stateName;
    }

    /**
     * Same lookup over connection states. A value outside the four profile states, such as 7,
     * yields "unknown connection state (7)".
     */
    public static String describeConnectionState(int state) {
        String stateName = connectionStateNames.get(state);

        if (stateName == null) {
            stateName = "unknown connection state (" + state + ")";
        }

        return stateName;
    }
}
