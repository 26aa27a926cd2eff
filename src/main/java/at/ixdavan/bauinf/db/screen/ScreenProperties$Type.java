package at.ixdavan.bauinf.db.screen;

/**
 * identifying the mode of the display.
 */
public enum ScreenProperties$Type {
	/**
	 * The numbers are the stored database values, so they must not be changed.
	 */
	GEO(0),        // the screen shows a map
	DESIGN(1),     // the screen is a designed screen
	CHECKLIST(2);  // the screen shows a checklist
	final int dbVal;
	private ScreenProperties$Type(int dbVal) {
		this.dbVal = dbVal;
	}
	/**
	 * Throws for a stored value with no matching constant instead of returning null.
	 */
	public static ScreenProperties$Type fromDbValue(int dbVal) {
		for (ScreenProperties$Type type : values()) {
			if (type.dbVal == dbVal)
				return type;
		}
		throw new IllegalArgumentException("unknown database key: " + dbVal);
	}
}
