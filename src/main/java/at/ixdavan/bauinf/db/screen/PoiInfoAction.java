/*
 * Wraps an element action of type SHOW_POI_INFO whose target POI is held in the inherited POI
 * slot; the setter requires a non-null POI, checked only when assertions are enabled.
 */
package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.POI;

public class PoiInfoAction extends ElementAction
{
    public PoiInfoAction(final POI poi)
    {
        this.setPoi2(poi);
    }

    @SuppressWarnings({"unused"})
    protected PoiInfoAction()
    {
    }

    @Override
    public Type getType()
    {
        return Type.SHOW_POI_INFO;
    }

    public POI getPoi3()
    {
        return super.getPoi();
    }

    public void setPoi2(final POI poi)
    {
        assert poi != null;

        super.setPoi(poi);
    }
}
