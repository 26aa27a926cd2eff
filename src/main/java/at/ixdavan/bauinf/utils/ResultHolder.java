/*
 * Immutable pair of graph points and a boolean flag; the null check runs only when assertions are
 * enabled.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.GraphPoint;

import java.util.List;

public class ResultHolder {
	public final List<GraphPoint> items;
	public final boolean flag;

	public ResultHolder(List<GraphPoint> items, boolean flag) {
		assert items != null;
		this.items = items;
		this.flag = flag;
	}
}
