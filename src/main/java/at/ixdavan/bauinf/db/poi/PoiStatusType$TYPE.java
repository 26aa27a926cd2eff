package at.ixdavan.bauinf.db.poi;

/**
 * Fixed statuses mapped to row ids in poi_states; the numbers must match the stored ids.
 */
public enum PoiStatusType$TYPE {
	ACTIVE(0),
	INACTIVE(1);

	private final int idInDatabase;

	PoiStatusType$TYPE(final int idInDatabase) {
		this.idInDatabase = idInDatabase;
	}

	public PoiStatusType toPoiStatusType() {
		// May return null if the database holds no row with this id.
		return PoiStatusType.findById(idInDatabase);
	}
}
