/*
 * Checks UtmCoordinate and UtmConverter on points whose zones are known. The tests cover
 * conversion from latitude and longitude and back, the zone string made of zone number and band
 * letter, offsets between points on either side of a zone border or of the equator, and the
 * easting range of a zone.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtmTest {

    @Test
    public void convertsBackAndForthInBothHemispheres() {
        UtmCoordinate vienna = new UtmCoordinate(48.2, 16.37);
        assertEquals("33U", vienna.getZone());
        assertTrue(vienna.isNorthernHemisphere());
        UtmCoordinate capeTown = new UtmCoordinate(-33.92, 18.42);
        assertEquals("34H", capeTown.getZone());
        assertFalse(capeTown.isNorthernHemisphere());

        // toLatLon takes northing before easting, then the zone number and the band letter.
        LatLonCoordinate back = UtmConverter.toLatLon(capeTown.getNorthing(), capeTown.getEasting(), 34, "H");
        assertEquals(-33.92, back.latitude, 1e-7);
        assertEquals(18.42, back.longitude, 1e-7);
        // Parsing the text from toUtmString must give back the same position within 1 cm.
        UtmCoordinate parsed = new UtmCoordinate(vienna.toUtmString());
        assertEquals(vienna.getEasting(), parsed.getEasting(), 0.01);
        assertEquals(vienna.getNorthing(), parsed.getNorthing(), 0.01);
    }

    @Test
    public void offsetsAcrossZonesAndEquator() {
        // 0.002 degrees of longitude at 52N (centre of band U) are about 137 m; zones 32U and 33U
        UtmCoordinate west = new UtmCoordinate(52.0, 11.999);
        UtmCoordinate east = new UtmCoordinate(52.0, 12.001);
        // 11.999 E falls in zone 32 and 12.001 E in zone 33, so the offset must bridge two zones.
        // Swapping the points flips its sign.
        assertEquals(137.4, west.offsetTo(east).x, 2.0);
        assertEquals(-137.4, east.offsetTo(west).x, 2.0);

        // 0.002 degrees of latitude across the equator are about 221 m
        UtmCoordinate north = new UtmCoordinate(0.001, 15.0);
        UtmCoordinate south = new UtmCoordinate(-0.001, 15.0);
        // UTM counts southern northings from a false origin, so this offset cannot be a plain
        // difference of northings. It must still come out near 221 m.
        assertEquals(-221.1, north.offsetTo(south).y, 1.0);
        assertEquals(221.1, south.offsetTo(north).y, 1.0);
        UtmCoordinate southWest = new UtmCoordinate(-0.001, 14.999);
        // 0.001 degrees of longitude at the equator is about 111.3 m. The point lies to the west,
        // so x is negative.
        assertEquals(-111.3, north.offsetTo(southWest).x, 1.0);
    }

    @Test
    public void zoneBoundsOfSingleDigitAndBandVZones() {
        Vector2D zone5 = UtmConverter.getZoneBounds("5U");
        // x and y bound the zone's eastings, which lie on either side of the central meridian's
        // easting of 500000. The zone string has a single-digit number here.
        assertTrue(zone5.x < 500000 && zone5.y > 500000);
        Vector2D zone32V = UtmConverter.getZoneBounds("32V");
        UtmCoordinate bergen = new UtmCoordinate(60.39, 5.32);
        // At 5.32 E this point would fall in zone 31 by longitude alone. The standard's band V
        // exception widens 32V westward, so the test expects 32V.
        assertEquals("32V", bergen.getZone());
        assertTrue(zone32V.x < bergen.getEasting() && bergen.getEasting() < zone32V.y);
    }
}
