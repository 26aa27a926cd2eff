/*
 * Base for transformation change events, holding the source and the cause. Each subclass
 * implements notifyListener to call the listener method matching its own data, so senders can
 * notify listeners without knowing which kind of change they hold.
 */
package at.ixdavan.bauinf.position;

abstract class TransformationChange
{
    private final TransformationChangeSource transformation;

    private final TransformationChangeListener.ChangeCause cause;

    protected TransformationChange(
            final TransformationChangeSource transformation,
            final TransformationChangeListener.ChangeCause cause)
    {
        this.transformation = transformation;
        this.cause = cause;
    }

    public TransformationChangeSource getTransformation()
    {
        return transformation;
    }

    public TransformationChangeListener.ChangeCause getCause()
    {
        return cause;
    }

    public abstract void notifyListener(TransformationChangeListener listener);
}
