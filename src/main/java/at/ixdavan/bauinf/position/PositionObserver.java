/*
 * Joins the position component marker and the position callback without adding members.
 */
package at.ixdavan.bauinf.position;

public interface PositionObserver
        extends PositionComponent, PositionListener
{
}
