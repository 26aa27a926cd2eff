package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.ConvertableToShape;
import at.ixdavan.bauinf.model.cafmBased.Room;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class CafmTest {

    private static String polygon(int x0, int y0, int x1, int y1) {
        return "<graphic><polygon><points><point x=\"" + x0 + "\" y=\"" + y0 + "\"/><point x=\"" + x1 + "\" y=\"" + y0
                + "\"/><point x=\"" + x1 + "\" y=\"" + y1 + "\"/><point x=\"" + x0 + "\" y=\"" + y1 + "\"/></points></polygon></graphic>";
    }

    private static String prop(String name, String value) {
        return "<property name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    private static String area(int id, int oid, int x0, int x1) {
        return "<object entitytype=\"Object.Area.Area\"><properties>" + prop("Object.Id", "" + id) + prop("Object.OID", "" + oid)
                + prop("Object.IdParent", "10") + prop("Object.Area.StdInt36", "0") + prop("Object.Designation", "A" + id)
                + "</properties>" + polygon(x0, 0, x1, 4000) + "</object>";
    }

    static void write(File file, String text) throws Exception {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    /** A floor "OG1" with the office space 10 (8 m x 4 m, 2.5 m high) holding the given areas, its geometry in geo.xml. */
    static File officePlan(File dir, String areas) throws Exception {
        File plan = new File(dir, "plan.xml");
        write(plan, "<fmxml><hierarchy><object entitytype=\"Object.Floor.Floor\"><properties>"
                + prop("f:^Building-Object.Designation", "OG1") + "</properties><basegraphic ref=\"geo.xml\"/>"
                + "<object entitytype=\"Object.Space.Space\"><properties>" + prop("Object.Id", "10") + prop("Object.Label", "Office")
                + prop("Object.Space.StdDbl04", "2.5") + "</properties>" + polygon(0, 0, 8000, 4000)
                + areas + "</object></object></hierarchy></fmxml>");
        return plan;
    }

    @Test
    public void readsSemanticAndGeometryFiles() throws Exception {
        File dir = Files.createTempDirectory("cafm").toFile();
        File plan = officePlan(dir, area(11, 101, 0, 4000) + area(12, 102, 4000, 8000));
        write(new File(dir, "geo.xml"), "<geometry><document><elements>"
                + "<line><start x=\"0\" y=\"0\"/><end x=\"8000\" y=\"0\"/><layer>walls</layer><color rgb=\"000000\"/></line>"
                + "<polyline><layer>doors</layer><points>\n<point y=\"4000\" x=\"1000\"/>\n<point y=\"4000\" x=\"2000\"/>\n</points>"
                + "<color rgb=\"ff0000\"/></polyline></elements></document></geometry>");

        FloorPlanData data = new CafmParser().loadFile(plan);
        assertTrue(data.isLoaded());
        assertEquals("OG1", data.getFloorName());
        Room office = data.getSpaces().get(10);
        assertEquals("Office", office.getName2());
        assertEquals(2, office.getAreas().size());
        XmlArea right = data.getAreas().get(102);
        assertEquals(2.5, right.getHeightLevel(), 0);
        assertTrue(right.containsPoint(6, 2) && !right.containsPoint(2, 2));
        List<Vector2D> door = data.getShapesByLayer().get("doors").get(0).getPoints();
        assertEquals(new Vector2D(1, 4), door.get(0));

        FloorplanLoader loader = new FloorplanLoader();
        loader.load(plan);
        assertEquals("OG1", loader.getLevelMap().get(2.5));
        assertEquals(office, loader.getMergedResult().getPointEntities().get(10));
        List<ConvertableToShape> walls = loader.getMergedResult().getShapesByLayer().get("walls");
        assertEquals(8.0, walls.get(0).getPoints().get(1).x, 0);
    }

    @Test
    public void shapesInACellAreReadOnce() throws Exception {
        File dir = Files.createTempDirectory("cafm").toFile();
        File plan = officePlan(dir, area(11, 101, 0, 8000));
        write(new File(dir, "geo.xml"), "<geometry><document><elements><cell><elements>"
                + "<line><start x=\"0\" y=\"0\"/><end x=\"8000\" y=\"0\"/><layer>walls</layer><color rgb=\"000000\"/></line>"
                + "</elements></cell></elements></document></geometry>");

        FloorPlanData data = new CafmParser().loadFile(plan);
        assertEquals(1, data.getShapesByLayer().get("walls").size());
    }
}
