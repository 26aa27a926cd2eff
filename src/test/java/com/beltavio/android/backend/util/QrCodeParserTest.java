/*
 * Checks QrCodeParser on geo: and dir: payloads and on web links. A geo: payload with a q= query
 * yields a UTM position, the query text and no direction, while a dir: payload yields a start
 * point and a second point giving the direction. Only links with a web scheme count as web URLs,
 * and a key=value server payload has no detected type.
 */
package com.beltavio.android.backend.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.utils.UtmCoordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** QR payloads: geo: and dir: positions (lat,lon,alt as in RFC 5870) and web links. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeParserTest {

    @Test
    public void geoAndDirLinksGivePositionDirectionAndText() {
        String geo = "geo:48.2082,16.3738,180?q=Stephansplatz";
        assertTrue(QrCodeParser.isLocationOrDirection(geo));
        UtmCoordinate position = QrCodeParser.parseCoordinates(geo);
        // Vienna lies in UTM zone 33, about 5340 km north of the equator
        assertEquals(33, position.getZoneNumber());
        // The 10 km tolerance accepts any northing between 5330 and 5350 km.
        assertEquals(5340000, position.getNorthing(), 10000);
        assertEquals("Stephansplatz", QrCodeParser.parseQueryText(geo));
        assertNull(QrCodeParser.parseDirection(geo));

        String dir = "dir:48.2082,16.3738,180;48.2090,16.3740,180?q=Entrance";
        UtmCoordinate start = QrCodeParser.parseCoordinates(dir);
        UtmCoordinate toward = QrCodeParser.parseDirection(dir);
        assertEquals(position.getNorthing(), start.getNorthing(), 1e-6);
        // The second point lies further north (48.2090 against 48.2082), so its northing must be
        // the larger one.
        assertTrue(toward.getNorthing() > start.getNorthing());
        assertEquals("Entrance", QrCodeParser.parseQueryText(dir));
    }

    @Test
    public void webLinksAreNotPositions() {
        assertTrue(QrCodeParser.isWebUrl("https://example.org/db/demo.h2.db"));
        assertFalse(QrCodeParser.isLocationOrDirection("https://example.org/db/demo.h2.db"));
        assertFalse(QrCodeParser.isWebUrl("geo:1,2,3"));
        assertNull(QrCodeParser.detectType("server=127.0.0.1,file=demo.h2.db"));
    }
}
