package at.ixdavan.bauinf.db;

/**
 * The database id is the ordinal, so reordering or inserting constants changes the meaning of
 * stored type_id values; only append at the end.
 */
public enum Location$LocationType {
	REGION("Region"),
	BUILDING("Building"),
	FLOOR("Floor"),
	AREA("Area"),
	OTHER("Other");

	private final String label;

	private Location$LocationType(String label) {
		this.label = label;
	}

	@Override public String toString() {
		return label;
	}

	public int getDatabaseId() {
		return ordinal();
	}

	public static Location$LocationType fromDatabaseId(int id) {
		for (Location$LocationType ltype : values()) {
			if (ltype.ordinal() == id) {
				return ltype;
			}
		}
		throw new IllegalArgumentException("unknown database ID: " + id);
	}
}
