package at.ixdavan.bauinf.position;

/**
 * Base interface for position components
 */
public interface PositionComponent
{
}
