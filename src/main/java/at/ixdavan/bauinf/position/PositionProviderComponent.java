package at.ixdavan.bauinf.position;

/**
 * Component that provides position values.
 */
public interface PositionProviderComponent
    extends PositionComponent, PositionProvider
{
}
