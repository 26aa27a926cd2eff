/*
 * Runs AreaSweep over two unit squares side by side whose shared edge is linked in both
 * directions. A walk that crosses the linked edge ends in the other square. A walk that stays
 * inside ends in its start square. A walk that crosses an unlinked border ends in no area at all.
 * The result contains only the areas where the walk ends, not every area it passes through.
 */
package at.ixdavan.bauinf.plausibility2;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.IpsTestSupport;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * The area sweep finds the areas in which a straight walk can end, going over linked borders only.
 */
public class AreaSweepTest {

    /**
     * The id counter is static and only grows, so every square gets a distinct id across the tests
     * of this class.
     */
    private static int ids = 1;

    /** a square area with lower left corner x0,0 and side 1; border lines run counter-clockwise */
    private static Area square(double x0) {
        return IpsTestSupport.rectangle(ids++, x0, 0, x0 + 1, 1, Double.NaN);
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
