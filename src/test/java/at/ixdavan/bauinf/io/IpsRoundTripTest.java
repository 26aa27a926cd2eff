/*
 * Builds a small IPS building model in memory, writes it to XML, parses it back and checks that
 * geometry, labels, heights, the door link and the coordinate mapping all survive. It then renders
 * the parsed model as KML. A second test checks that an opened area outline fails validation and
 * that the parser rejects a document in a foreign namespace. The model from model() is also
 * public, so other tests can build the same region.
 */
package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.i14y.CoordinateSystem;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Connection.LinePair.PairType;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IpsTestSupport;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.utils.AffineMapping;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class IpsRoundTripTest {

    /** A square area of 4 m side with its lower left corner at (x0, 0), height h. */
    public static Area square(int id, double x0, double h) {
        Area area = IpsTestSupport.rectangle(id, x0, 0, x0 + 4, 4, h);
        // The label is what the KML check looks for as the placemark name "area 2".
        area.setLabel("area " + id);
        return area;
    }

    /** Region with one building, floor 1 holding two squares side by side (joined by a door), floor 2 one square 3 m higher. */
    public static RegionNode model() {
        RegionNode region = new RegionNode(1);
        Building building = new Building(1);
        region.addChild(building);
        Floor ground = new Floor(1);
        ground.setLabel("EG");
        building.addChild(ground);
        Area left = square(1, 0, 0);
        Area right = square(2, 4, 0);
        ground.addChild(left);
        ground.addChild(right);
        ground.addConnectionPair(left.getChildById(2), right.getChildById(4), PairType.DOOR);
        Floor upper = new Floor(2);
        building.addChild(upper);
        // The area id 1 repeats on the upper floor, so ids need only be unique within a floor; the
        // read-back check finds it as floor 2, area 1.
        upper.addChild(square(1, 0, 3));
        CoordinateTransform mapping = new CoordinateTransform(new AffineMapping());
        // The three control points map local metres one to one onto easting and northing offsets
        // from (500000, 5300000). The fitted affine mapping is therefore a pure translation.
        mapping.addControlPoint(new Vector3D(0, 0, 0), new UtmCoordinate(500000, 5300000, "U", 33, 200), true);
        mapping.addControlPoint(new Vector3D(8, 0, 0), new UtmCoordinate(500008, 5300000, "U", 33, 200), true);
        mapping.addControlPoint(new Vector3D(0, 4, 0), new UtmCoordinate(500000, 5300004, "U", 33, 200), true);
        region.setMapping(mapping);
        return region;
    }

    @Test
    public void writtenModelIsReadBack() throws Exception {
        RegionNode region = model();
        // The built model must already be valid, so any failure after the round trip comes from
        // writing or parsing.
        assertTrue(ModelValidator.isValid(region, true));

        byte[] xml = IpsXmlWriter.toBytes(region, true, true);
        RegionNode read = IpsParser.parse(new ByteArrayInputStream(xml), CoordinateSystem.createValidator());

        Floor ground = read.getChildById(1).getChildById(1);
        assertEquals("EG", ground.getLabel());
        assertEquals(2, ground.getChildren().size());
        Area right = ground.getChildById(2);
        assertEquals(4.0, right.getChildById(1).getStartNode().getX(), 0);
        assertEquals(0.0, right.getConstantHeight(), 0);
        assertEquals(3.0, read.getChildById(1).getChildById(2).getChildById(1).getConstantHeight(), 0);
        Line door = ground.getChildById(1).getChildById(2);
        assertTrue(door.hasLinkedLines());
        assertEquals(right, door.getLinkedLines().get(0).getParent());
        assertNotNull(ground.findConnection(door, right.getChildById(4)));
        assertTrue(read.isTransforming());
        // (8, 4) is not one of the control points, so this checks the fitted mapping and not a
        // stored pair: 8 + 500000 = 500008 and 4 + 5300000 = 5300004.
        UtmCoordinate corner = read.getMapping().transformPoint(new Vector3D(8, 4, 0));
        assertEquals(500008, corner.getEasting(), 1e-6);
        assertEquals(5300004, corner.getNorthing(), 1e-6);
        assertTrue(ModelValidator.isValid(read, false));

        String kml = KmlWriter.toKmlString(read, "test");
        // Splitting on the tag gives one piece more than the number of tags, as long as text
        // follows the last tag. Subtracting 1 counts the placemarks: one each for the two
        // ground-floor areas and one for the upper area.
        assertEquals(3, kml.split("<Placemark>").length - 1);
        assertTrue(kml.contains("<name>area 2</name>"));
    }

    @Test
    public void brokenModelsAreRejected() throws Exception {
        RegionNode region = model();
        Area open = region.getChildById(1).getChildById(1).getChildById(1);
        open.getChildById(3).getEndNode().setPosition(1, 1);
        assertFalse(ModelValidator.isValid(region, false));
        try {
            IpsParser.parse(new ByteArrayInputStream("<region xmlns=\"x\" id=\"1\"/>".getBytes("UTF-8")),
                    CoordinateSystem.createValidator());
            // AssertionError is not an IllegalArgumentException, so it passes the catch below and
            // fails the test whenever parse returns normally.
            throw new AssertionError("foreign namespace accepted");
        } catch (IllegalArgumentException expected) {
            // the validator refuses other documents
        }
    }
}
