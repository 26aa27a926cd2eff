/*
 * Change event carrying separate x and y scale factors. notifyListener hands them, together with
 * the source and cause held by the base class, to the listener's onScalarChange.
 */
package at.ixdavan.bauinf.position;

public class ScalingChange
        extends TransformationChange
{
    private final double scaleX;

    private final double scaleY;

    public ScalingChange(final TransformationChangeSource source,
                         final TransformationChangeListener.ChangeCause cause,
                         final double scaleX, final double scaleY)
    {
        super(source, cause);
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public void notifyListener(final TransformationChangeListener listener)
    {
        listener.onScalarChange(getTransformation(), getCause(), scaleX,
                scaleY);
    }
}
