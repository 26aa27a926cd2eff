/*
 * Callbacks for changes to a scalar or vector transformation value, reporting the source, the
 * cause, and the new and old values.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.Vector3D;

public interface TransformationChangeListener
{
    void onScalarChange(TransformationChangeSource origin, TransformationChangeListener.ChangeCause cause, double new_value, double old_value);
    void onVectorChange(TransformationChangeSource origin, TransformationChangeListener.ChangeCause cause, Vector3D new_value, Vector3D old_value);

    public enum ChangeCause
    {
        GPS, RFID, USER, REACTION_TO_CHANGE_EVENT, BIM_BASED_PLAUSIBILITY
    }
}
