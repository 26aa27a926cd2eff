package at.ixdavan.bauinf.db.poi;

/**
 * Fixed priorities mapped to row ids in poi_priority; the numbers must match the stored ids.
 */
public enum Priority$TYPE {
	STANDARD(0),
	LOW(1),
	MEDIUM(2),
	HIGH(3);

	private final int idInDatabase;

	Priority$TYPE(final int idInDatabase) {
		this.idInDatabase = idInDatabase;
	}

	public Priority toPriority() {
		// May return null if the database holds no row with this id.
		return Priority.findById(idInDatabase);
	}
}
