/*
 * Lists the supported sensor kinds, each flagged for old file format support and as either IMU or
 * GPS based. toString gives the display name used by SensorId, and parse maps such a name back to
 * its constant.
 */
package at.ixdavan.bauinf.sensor;

public enum SensorType {

	XSENS_MTG(true, true, false),

	XSENS_MTI(true, true, false),

	XSENS_MTI300(false, true, false),

	XSENS_MTW(false, true, false),

	LPMS_B_BT(false, true, false),

	MICROSTRAIN(true, true, false),

	ANDROID(true, true, false),

	GT750GPS(false, false, true),

	DRM4000(false, true, false),

	MEMSENSE(false, true, false),

	MEMSENSE_W2(false, true, false),

	VILIV_GPS(false, false, true),

	EKING_MI15_GPS(false, false, true),

	BAROMETER(false, false, true),

	YEI_3SPACE_BT(false, true, false),

	NETWORK_POSITIONS(false, false, true),

	BELTAVIO_ISU_BLE(false, false, true),

	UBLOX_MAX7(false, false, true), ;

	private final boolean oldFileFormatSupport;
	private final boolean isImuBased;
	private final boolean isGpsBased;

	private SensorType(boolean supportOldFormat, boolean imuBased, boolean gpsBased) {
		// XOR keeps exactly one of the two flags set; a constant breaking this makes enum
		// initialisation fail.
		if (!(imuBased ^ gpsBased)) {
			throw new IllegalArgumentException("a track is either GPS or IMU based, but not both or nothing");
		}

		this.oldFileFormatSupport = supportOldFormat;
		this.isImuBased = imuBased;
		this.isGpsBased = gpsBased;
	}

	public boolean supportsOldFileFormat() {
		return this.oldFileFormatSupport;
	}

	public boolean isImuBased() {
		return isImuBased;
	}

	public boolean isGpsBased() {
		return isGpsBased;
	}

	@Override
	public String toString() {
		// Display names differ from constant names, e.g. XSENS_MTG prints as "XsensMTIG"; they
		// must stay distinct even ignoring case, since parse returns the first match.
		switch (this) {
		case XSENS_MTI:
			return "XsensMTI";

		case XSENS_MTI300:
			return "XsensMTi300";

		case XSENS_MTG:
			return "XsensMTIG";

		case XSENS_MTW:
			return "XsensMTW";

		case LPMS_B_BT:
			return "LPMS_B_BT";

		case MICROSTRAIN:
			return "MicroStrain";

		case ANDROID:
			return "Android";

		case GT750GPS:
			return "GT750GPS";

		case VILIV_GPS:
			return "VilivGPS";

		case EKING_MI15_GPS:
			return "EKingMI15GPS";

		case BAROMETER:
			return "Barometer";

		case DRM4000:
			return "DRM4000";

		case MEMSENSE:
			return "Memsense";

		case MEMSENSE_W2:
			return "MemsenseW2";

		case YEI_3SPACE_BT:
			return "YEI_3SpaceBT";

		case NETWORK_POSITIONS:
			return "Network_Positions";

		case BELTAVIO_ISU_BLE:
			return "BeltavioISU_BLE";

		case UBLOX_MAX7:
			return "uBloxMax7";

		}

		// Reached only by a constant that has no case above.
		throw new RuntimeException("unknown type: " + super.toString());
	}

	public static SensorType parse(String name) {
		// Case-insensitive, so "barometer" returns BAROMETER; an unknown name returns null and a
		// null name throws NullPointerException.
		for (SensorType type : SensorType.values()) {
			if (name.equalsIgnoreCase(type.toString())) {
				return type;
			}
		}

		return null;
	}
}
