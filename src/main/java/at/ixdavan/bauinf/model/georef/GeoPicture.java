/*
 * Picture that may carry a geo-reference: pixel size, UTM corner positions, raw image bytes and a
 * transform between pixels and map coordinates.
 */
package at.ixdavan.bauinf.model.georef;

import at.ixdavan.bauinf.utils.UtmCoordinate;

public interface GeoPicture {

    public boolean hasGeoReference();

    public GeoTransform getGeoTransform();

    public int getWidth();

    public int getHeight();

    public UtmCoordinate getUpperLeft();

    public UtmCoordinate getLowerRight();

    public byte[] getImageBytes();
}
