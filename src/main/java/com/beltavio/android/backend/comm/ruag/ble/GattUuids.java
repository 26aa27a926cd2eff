/*
 * Holds the UUIDs of GATT services, descriptors and ISU characteristics used by this package's
 * operations, and maps each one to a short display name. nameOf serves log messages. It falls back
 * to the UUID's own string for anything not in the table, so unknown attributes still appear
 * readably in logs.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GattUuids {
    /**
     * These two services and the two descriptors use the Bluetooth SIG 16-bit short form, expanded
     * into the base UUID ending in 0000-1000-8000-00805f9b34fb.
     */
    public static final UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Vendor-specific 128-bit UUID; the operations look up the characteristics below inside this
     * service.
     */
    public static final UUID ISU_SERVICE = UUID.fromString("521191bc-b07d-4d48-9b9e-cc751cd2dd2e");

    public static final UUID USER_DESCRIPTION_DESCRIPTOR = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * Under the GATT specification, a client enables notifications or indications on a
     * characteristic by writing this descriptor.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID LIB_EVENT = UUID.fromString("14755614-bb6b-4a06-8566-f6ccd79c8ce8");
    public static final UUID LIB_STATE = UUID.fromString("d539350f-65c9-46f3-ae7e-86561553c61d");
    public static final UUID POSITION = UUID.fromString("5d862574-5328-48fc-a97d-ca475c14b0e1");
    public static final UUID BATTERY_STATE = UUID.fromString("f35ba6e4-8b4e-48aa-8fe9-0cb119fbcdd1");
    public static final UUID GPS_MODE = UUID.fromString("1eea242f-cc8c-4e75-8eec-6cb5a47d5181");
    public static final UUID ENERGY_MODE = UUID.fromString("c0fd3b0e-b06c-403f-a3d2-ff1cca9c7d6d");
    public static final UUID ERROR_CODE = UUID.fromString("9fdae045-c91b-458c-9275-175aa0e3c40a");
    public static final UUID USER_EVENT = UUID.fromString("77f4fcec-1b2d-418e-b82d-29056e595358");
    public static final UUID START_POSITION = UUID.fromString("6fb84326-4120-4934-b75d-3a42b5772485");
    public static final UUID HEADING_POSITION = UUID.fromString("164740ec-b812-4cce-9398-2d3f550d3f3c");
    public static final UUID CURRENT_POSITION = UUID.fromString("8a077e86-bdd4-4424-9514-1a5ddc9c1ef7");

    /**
     * Filled once by the static block and only read by nameOf. A constant added above needs an
     * entry here, or it is logged as its raw UUID.
     */
    private static final Map<UUID, String> uuidNames = new HashMap<UUID, String>();

    static {
        uuidNames.put(GENERIC_ACCESS_SERVICE, "Generic Access Profile");
        uuidNames.put(DEVICE_INFORMATION_SERVICE, "Device Information");
        uuidNames.put(ISU_SERVICE, "ISU Service");
        uuidNames.put(USER_DESCRIPTION_DESCRIPTOR, "Characteristic User Description");
        uuidNames.put(CLIENT_CONFIG_DESCRIPTOR, "Client Characteristic Configuration");
        uuidNames.put(LIB_EVENT, "beltavioLibEvent");
        uuidNames.put(LIB_STATE, "beltavioLibState");
        uuidNames.put(POSITION, "position");
        uuidNames.put(BATTERY_STATE, "batteryState");
        uuidNames.put(GPS_MODE, "GpsMode");
        uuidNames.put(ENERGY_MODE, "energyMode");
        uuidNames.put(ERROR_CODE, "errorCode");
        uuidNames.put(USER_EVENT, "userEvent");
        uuidNames.put(START_POSITION, "startPosition");
        uuidNames.put(HEADING_POSITION, "headingPosition");
        uuidNames.put(CURRENT_POSITION, "currentPosition");
    }

    /**
     * A null uuid finds no name, and the fallback toString call then throws NullPointerException.
     */
    public static String nameOf(UUID uuid) {
        String name = uuidNames.get(uuid);
        return (name != null) ? name : uuid.toString();
    }
}
