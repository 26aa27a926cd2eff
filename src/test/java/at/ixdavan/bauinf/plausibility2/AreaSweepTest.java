package at.ixdavan.bauinf.plausibility2;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.PointNode;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * The area sweep finds the areas in which a straight walk can end, going over linked borders only.
 */
public class AreaSweepTest {

    private static int ids = 1;

    /** a square area with lower left corner x0,0 and side 1; border lines run counter-clockwise */
    private static Area square(double x0) {
        double[][] c = {{x0, 0}, {x0 + 1, 0}, {x0 + 1, 1}, {x0, 1}};
        List<Line> lines = new ArrayList<Line>();
        for (int i = 0; i < 4; i++) {
            Line line = new Line(ids++);
            line.setNodes(new PointNode(ids++, c[i][0], c[i][1]), new PointNode(ids++, c[(i + 1) % 4][0], c[(i + 1) % 4][1]));
            lines.add(line);
        }
        Area area = new Area(ids++);
        area.setChildren(lines);
        return area;
    }

    @Test
    public void walkThroughSharedBorderVisitsBothAreas() {
        Area left = square(0), right = square(1);
        // the right edge of "left" is the left edge of "right"
        Line leftEdge = left.getLines().get(1), rightEdge = right.getLines().get(3);
        leftEdge.addLinkedLine(rightEdge);
        rightEdge.addLinkedLine(leftEdge);

        assertEquals(new HashSet<Area>(Arrays.asList(right)),
                AreaSweep.sweep(left, new Vector2D(0.5, 0.5), new Vector2D(1.5, 0.5)));
        assertEquals(new HashSet<Area>(Arrays.asList(left)),
                AreaSweep.sweep(left, new Vector2D(0.2, 0.5), new Vector2D(0.8, 0.6)));
        // through a wall (a border without linked line) the walk can end nowhere
        assertEquals(new HashSet<Area>(),
                AreaSweep.sweep(right, new Vector2D(1.5, 0.5), new Vector2D(3.5, 0.5)));
    }
}
