package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column$Type;
import at.ixdavan.bauinf.db.util.Table;

/**
 * Column layout of poi_states. getTable returns null for every column here.
 */
enum PoiStatusType$Column implements Column {
	ID(Column$Type.INTEGER), LABEL(Column$Type.VARCHAR), DESCRIPTION(Column$Type.VARCHAR);

	private final Column$Type type;

	PoiStatusType$Column(final Column$Type type) {
		this.type = type;
	}

	@Override
	public Column$Type getType() {
		return type;
	}

	@Override
	public Table getTable() {
		return null;
	}
}
