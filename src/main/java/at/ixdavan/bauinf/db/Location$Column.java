package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column$Type;
import at.ixdavan.bauinf.db.util.Table;

/**
 * Column order and types are used by the location table definition; constants must match the
 * database columns.
 */
enum Location$Column implements Column {
	ID(Column$Type.INTEGER),
	LABEL(Column$Type.VARCHAR),
	TYPE_ID(Column$Type.INTEGER),
	DESCRIPTION(Column$Type.VARCHAR),
	CREATED(Column$Type.TIMESTAMP),
	CREATED_FROM(Column$Type.UUID),
	MODIFIED(Column$Type.TIMESTAMP),
	MODIFIED_FROM(Column$Type.UUID),
	DELETED(Column$Type.TIMESTAMP),
	ACTIVE(Column$Type.BOOLEAN),
	LOCAL_ORIGIN_LATITUDE(Column$Type.DOUBLE),
	LOCAL_ORIGIN_LONGITUDE(Column$Type.DOUBLE);

	private final Column$Type type;

	private Location$Column(Column$Type type) {
		this.type = type;
	}

	@Override
	public Column$Type getType() {
		return type;
	}

	@Override
	public Table getTable() {
		// Columns don't point back to their table; Location.locationTable holds them.
		return null;
	}
}
