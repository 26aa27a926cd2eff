/*
 * Change event carrying an offset vector and a rotation vector. notifyListener hands both,
 * together with the source and cause held by the base class, to the listener's onVectorChange.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.Vector3D;

public class OffsetChange
        extends TransformationChange
{
    private final Vector3D offset;

    private final Vector3D rotation;

    public OffsetChange(
            final TransformationChangeSource transformation,
            final TransformationChangeListener.ChangeCause cause,
            final Vector3D offset, final Vector3D rotation)
    {
        super(transformation, cause);
        this.offset = offset;
        this.rotation = rotation;
    }

    @Override
    public void notifyListener(final TransformationChangeListener listener)
    {
        listener.onVectorChange(getTransformation(), getCause(), offset,
                rotation);
    }
}
