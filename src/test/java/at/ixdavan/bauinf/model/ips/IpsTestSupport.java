/*
 * Provides a builder for rectangular IPS areas that the model, plausibility and sweep tests share,
 * with known line ids and line directions.
 */
package at.ixdavan.bauinf.model.ips;

import java.util.ArrayList;
import java.util.List;

/** Pieces of IPS building models that tests build. */
public final class IpsTestSupport {

    /**
     * There are only static builders, so the class is not meant to be instantiated.
     */
    private IpsTestSupport() {
    }

    /**
     * A rectangular area from (x0, y0) to (x1, y1) at the given constant height (NaN for none):
     * its lines 1 to 4 run counter-clockwise from (x0, y0), each from its node 1 to its node 2.
     */
    public static Area rectangle(int id, double x0, double y0, double x1, double y1, double height) {
        Area area = new Area(id);
        area.setConstantHeight(height);
        double[][] c = { {x0, y0}, {x1, y0}, {x1, y1}, {x0, y1} };
        List<Line> lines = new ArrayList<Line>();
        for (int i = 0; i < 4; i++) {
            Line line = new Line(i + 1);
            // The index (i + 1) % 4 wraps so the fourth line ends at the first corner. Each line
            // gets fresh node objects, so neighbouring lines share corner positions but not nodes.
            line.setNodes(new PointNode(1, c[i][0], c[i][1]), new PointNode(2, c[(i + 1) % 4][0], c[(i + 1) % 4][1]));
            lines.add(line);
        }
        area.setChildren(lines);
        return area;
    }
}
