/*
 * Exposes where a polygon edge begins; Line implements it by returning its start point.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Vector2D;

/**
 * An edge of a polygon, running from its start point to its end point.
 */
public interface Edge {

	Vector2D getStartPoint();
}
