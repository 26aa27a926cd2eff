package at.ixdavan.bauinf.db.poi;

/**
 * Each constant pairs a boolean column with the value it must equal; findByScreenRestrictions adds
 * one equality restriction per constant given.
 */
public enum ScreenElement$Restriction {
	ALWAYS_VISIBLE_TRUE(ScreenElement$Column.ALWAYS_VISIBLE, true),
	ALWAYS_VISIBLE_FALSE(ScreenElement$Column.ALWAYS_VISIBLE, false),
	HIDE_ICON_ON_SCREEN_TRUE(ScreenElement$Column.HIDE_ICON_ON_SCREEN, true),
	HIDE_ICON_ON_SCREEN_FALSE(ScreenElement$Column.HIDE_ICON_ON_SCREEN, false),
	HIDE_TEXT_ON_SCREEN_TRUE(ScreenElement$Column.HIDE_TEXT_ON_SCREEN, true),
	HIDE_TEXT_ON_SCREEN_FALSE(ScreenElement$Column.HIDE_TEXT_ON_SCREEN, false),
	ICON_FILLS_AREA_TRUE(ScreenElement$Column.ICON_FILLS_AREA, true),
	ICON_FILLS_AREA_FALSE(ScreenElement$Column.ICON_FILLS_AREA, false);

	final ScreenElement$Column restrictedColumn;
	final boolean restrictionValue;

	private ScreenElement$Restriction(final ScreenElement$Column column, final boolean restrictionValue) {
		this.restrictedColumn = column;
		this.restrictionValue = restrictionValue;
	}
}
