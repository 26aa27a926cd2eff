package at.ixdavan.bauinf.db.screen;

import java.util.EnumSet;

/** ViewMode identifies the various screen views */
public enum ScreenProperties$ViewMode {
	/**
	 * Each constant is one distinct bit so that a set of modes fits in one int. Changing a value
	 * breaks masks already stored.
	 */
	SPLIT(0x1),
	LIST(0x2),
	FULL_IMAGE(0x4);
	/** contains either 0x1, 0x2, 0x4 */
	final int bitMask;
	private ScreenProperties$ViewMode(int bitMask) {
		this.bitMask = bitMask;
	}
	/**
	 * Bits not assigned to any mode are ignored; 0 yields an empty set. Example: 0x5 gives {SPLIT,
	 * FULL_IMAGE}.
	 */
	public static EnumSet<ScreenProperties$ViewMode> decodeViewModes(int bitmask) {
		final EnumSet<ScreenProperties$ViewMode> viewModes = EnumSet.noneOf(ScreenProperties$ViewMode.class);
		for (ScreenProperties$ViewMode modeI : values()) {
			if ((bitmask & modeI.bitMask) != 0) 
				viewModes.add(modeI);
		}
		return viewModes;
	}
	
	/**
	 * ORs the bits of all modes, e.g. {LIST, FULL_IMAGE} gives 0x6; empty sets are rejected.
	 */
	public static int encodeViewModes(EnumSet<ScreenProperties$ViewMode> viewModes) {
		if (viewModes.isEmpty())
			throw new IllegalStateException("empty set of ViewMode cannot be encoded");
		int all = 0;
		for (ScreenProperties$ViewMode mode : viewModes)
			all |= mode.bitMask;
		return all;
	}
	/** Returns the view mode with the given bit mask.
	 * @param value the bit mask, one of 0x1, 0x2, 0x4
	 * @return the respective view mode */
	public static ScreenProperties$ViewMode fromBitMask(int value) {
		for (ScreenProperties$ViewMode mode : values())
			if (value == mode.bitMask)
				return mode;
		throw new IllegalArgumentException("unknown ViewMode key: " + value);
	}
	/**
	 * @param viewMode 
	 * @return the bit mask of the respective value */
	public static int toBitMask(ScreenProperties$ViewMode viewMode) {
		return viewMode.bitMask;
	}
}
