/*
 * Guesses a SensorType from a device's friendly name and MAC address using two fixed tables; a
 * name match takes priority, and a MAC match only fills in when no name matched.
 */
package at.ixdavan.bauinf.sensor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SensorTypeResolver {

	private final static Logger LOG = Logger.getLogger(SensorTypeResolver.class);

	private static Map<String, SensorType> nameToType = new HashMap<>();
	private static Map<String, SensorType> macToType = new HashMap<>();

	static {
		nameToType.put("LPMS-B", SensorType.LPMS_B_BT);
		nameToType.put("GT-750", SensorType.GT750GPS);
		nameToType.put("Bluetooth IMU", SensorType.MEMSENSE);
		nameToType.put("W2IMU", SensorType.MEMSENSE_W2);
		nameToType.put("YEI_3SpaceBT", SensorType.YEI_3SPACE_BT);
		nameToType.put("BELTAVIO_ISU", SensorType.BELTAVIO_ISU_BLE);

		macToType.put("00:07:80".toLowerCase(), SensorType.BELTAVIO_ISU_BLE);
	}

	public static SensorType resolve(String friendlyName, String macAddress) {
		SensorType result = null;

		if (friendlyName != null) {
			// A key matches when it appears anywhere in the name, ignoring case, e.g. "my lpms-b2"
			// gives LPMS_B_BT; if several keys match, HashMap iteration order decides.
			for (String key : nameToType.keySet()) {
				if (friendlyName.toUpperCase().contains(key.toUpperCase())) {
					result = nameToType.get(key);
					break;
				}
			}
		}

		if (macAddress != null) {
			macAddress = macAddress.toLowerCase();
			for (String macPrefix : macToType.keySet()) {
				if (macAddress.startsWith(macPrefix)) {
					SensorType other = macToType.get(macPrefix);
					// A conflicting MAC result is only logged; the name's type is kept.
					if (result != null) {
						if (result != other) {
							LOG.error("MAC addr and friendly name does not match same type: " + other + " <-> " + result);
						}
					} else {
						result = other;
					}
				}
			}
		}

		return result;
	}
}
