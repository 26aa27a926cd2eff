/*
 * Chains a position provider with an optional plausibility manager into one pipeline; without a
 * manager the pipeline holds only the track.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.plausibility.BimPlausibilityManager;

public class PlausibilityTrack extends Pipeline
{

    private BimPlausibilityManager plausibility;

    public PlausibilityTrack(final PositionProviderComponent track,
                             BimPlausibilityManager plausibility)
    {
        super();
        addElement(track);
        if(plausibility != null) {
            this.plausibility = plausibility;
            addElement(this.plausibility);
        }
    }
}
