/*
 * Models one area of a floor as an ordered, closed border of Line children and answers geometry
 * and height queries about it. Height follows the AreaType's HeightProperty. CONSTANT areas use a
 * stored value. FIXED_INTERVAL areas use exactly two border lines whose getLength is not NaN,
 * interpolating between them. VARYING areas derive a range from the lines linked to their border
 * in neighbouring areas. Vertex, polygon and point-in-area queries need the border to form a
 * closed loop, which isClosedLoop checks by comparing each line's start with the previous line's
 * end.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.GeometryUtils;
import at.ixdavan.bauinf.utils.LineIntersection;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;

public class Area extends IPSNode<Floor, Line> {

    private static final Logger logger = Logger.getLogger(Area.class);

    /**
     * Sine of 10 degrees, passed to LineIntersection in interpolateHeight's parallel check of the
     * two height lines.
     */
    private static final double maxSlopeSin = Math.sin(Math.toRadians(10));

    private AreaType areaType = AreaType.getDefault();

    private String name = "";
    /**
     * NaN until setConstantHeight is called, and NaN again after clearConstantHeight; only read
     * directly when the area type has a constant height.
     */
    private double constantHeight = Double.NaN;

    @Override
    public IPSNodeType getNodeType() {
        return IPSNodeType.AREA;
    }

    public Area(int nodeId) {
        super(nodeId);
    }

    public double getConstantHeight() {
        return constantHeight;
    }

    /**
     * Constant-height types ignore x and y; every other type, VARYING_HEIGHT included, goes
     * through interpolateHeight, which asserts exactly two lines carry a height.
     */
    public double getHeightAt(double x, double y) {
        return areaType.hasConstantHeight() ? constantHeight : interpolateHeight(x, y);
    }

    /**
     * Returns {min, max}; entries stay NaN when nothing could be determined, for example a varying
     * area with no usable neighbours.
     */
    public double[] getHeightRange() {
        double[] heightRange = { Double.NaN, Double.NaN };

        switch(areaType.getHeightProperty()) {
            case CONSTANT:
                heightRange[0] = heightRange[1] = getConstantHeight();
                break;

            case FIXED_INTERVAL:
                List<Line> linesWithHeight = getLinesWithHeight();
                // getLinesWithHeight sorts ascending, so index 0 gives the lower bound and index 1
                // the upper.
                heightRange[0] = linesWithHeight.get(0).getLength();
                heightRange[1] = linesWithHeight.get(1).getLength();
                break;

            case VARYING:
                heightRange = computeVaryingHeightRange(this);
                break;

            default:
                throw new RuntimeException("Unknown height property: " + areaType.getHeightProperty());
        }

        return heightRange;
    }

    private static double[] computeVaryingHeightRange(Area area) {
        // Each linked line in a neighbouring area adds its own value when it has one; otherwise it
        // adds the neighbour's height sampled at that line's start node. Varying-height neighbours
        // without a value are skipped with a warning, because their height would in turn depend on
        // this area.
        assert area.getAreaType().getHeightProperty() == AreaType.HeightProperty.VARYING;
        double[] result = { Double.NaN, Double.NaN };


        for (Line line : area.getConnectedLines()) {
            for (Line otherLine : line.getLinkedLines()) {
                double height = otherLine.getLength();
                if (!Double.isNaN(height)) {
                    extendRange(result, height);
                } else {
                    if (otherLine.getParent().getAreaType().isVaryingHeight()) {
                        // cannot determine actual height
                        logger.warn("connected area of varying height area is also varying height: " + area.getNodeId() + " to " + otherLine.getParent().getNodeId());
                    } else {
                        extendRange(result, otherLine.getParent().getHeightAt(otherLine.getStartNode().getX(), otherLine.getStartNode().getY()));
                    }
                }
            }
        }

        return result;
    }

    /**
     * The first value seeds both ends; later values only widen the range. Callers must not pass
     * NaN.
     */
    private static void extendRange(double[] range, double value) {
        assert !Double.isNaN(value);
        if(Double.isNaN(range[0])) {
            range[0] = value;
            range[1] = value;
        } else {
            range[0] = Math.min(range[0], value);
            range[1] = Math.max(range[1], value);
        }
    }

    // interpolates between the two lines with height, weighted by the distance to each of them
    private double interpolateHeight(double x, double y) {
        Vector2D p = new Vector2D(x, y);

        List<Line> heightLines = getLinesWithHeight();
        assert heightLines.size() == 2;

        Line line1 = heightLines.get(0);
        Line line2 = heightLines.get(1);

        // A non-parallel pair only logs a warning; the weighted value is still computed and
        // returned.
        if(!new LineIntersection(line1.getSegment(), line2.getSegment(), maxSlopeSin, 0).isParallel())
            logger.warn("lines with height values are not parallel: Imprecise height value to be returned. area: " + getNodeId());

        double distance1 = GeometryUtils.closestPoint(line1.getSegment(), p).distanceTo(p);
        double distance2 = GeometryUtils.closestPoint(line2.getSegment(), p).distanceTo(p);
        double heightDiff = line2.getLength() - line1.getLength();

        // Weight is d1/(d1+d2), so the result equals line1's height on line1 and line2's height on
        // line2. Example: heights 0 and 3, d1=1, d2=2 gives 0 + (1-2/3)*3 = 1.
        return line1.getLength() + (1 - distance2/(distance1+distance2))*heightDiff;
    }

    /**
     * Collects children whose getLength is not NaN and orders them ascending by that value; both
     * FIXED_INTERVAL code paths rely on this list having two entries in this order.
     */
    public List<Line> getLinesWithHeight() {
        List<Line> list = new ArrayList<Line>();
        for(Line line : getChildren())
            if (!Double.isNaN(line.getLength()))
                list.add(line);

        assert list.size() == 2;

        if (list.get(0).getLength() > list.get(1).getLength()) {
            // reverse line list so that line0 <= line1
            Collections.reverse(list);
        }

        return list;
    }

    public void setConstantHeight(double height) {
        this.constantHeight = height;
    }

    public void clearConstantHeight() {
        this.constantHeight = Double.NaN;
    }

    public AreaType getAreaType() {
        return this.areaType;
    }

    public void setAreaType(AreaType areaType) {
        this.areaType = areaType;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // -- children

    public Line getNextLine(Line line) {
        return findNeighbourLine(line, true);
    }

    public Line getPreviousLine(Line line) {
        return findNeighbourLine(line, false);
    }

    /**
     * The loop starts at 1 so that the index plus direction never goes negative. With 4 lines and
     * the target at index 0, it is found at i=4; next is 5%4=1 and previous is 3.
     */
    private Line findNeighbourLine(Line line, boolean next) {
        assert line.hasAncestor(this);

        List<Line> border = getChildren();

        int direction = next ? 1 : -1;
        for (int i = 1; i <= border.size(); i++) {
            if(line == border.get(i % border.size())) {
                return border.get((i + direction) % border.size());
            }
        }

        // Reached only when the line is not among this area's border lines.
        throw new NoSuchElementException();
    }

    public List<Line> getLines() {
        return getChildren();
    }

    /**
     * Takes each line's start node in border order, so the vertex order follows the line order. It
     * throws instead of building an open polygon.
     */
    public List<Vector2D> getVertices() {
        if (!isWellFormed())
            throw new RuntimeException("line order not ok in area: " + toString());

        List<Line> list = getChildren();
        List<Vector2D> vertices = new ArrayList<Vector2D>(list.size() * 2);
        for (int i = 0; i < list.size(); i++) {
            vertices.add(list.get(i).getStartNode().getPosition());
        }

        return vertices;
    }

    @Override
    public void setChildren(Collection<Line> lines) {
        // Rejects borders of fewer than 3 lines before the parent stores them, so later code can
        // assume a non-empty border.
        if(lines.size() < 3) throw new IllegalArgumentException("a areas border must have at least 3 lines");
        super.setChildren(lines);
    }

    public List<Line> getConnectedLines() {
        List<Line> connectedLines = new ArrayList<Line>();
        for(Line line : getChildren()) {
            if(line.hasLinkedLines())
                connectedLines.add(line);
        }
        return connectedLines;
    }

    /**
     * Collected in a set, so a neighbour reached through several linked lines appears once.
     */
    public Set<Area> getConnectedAreas() {
        Set<Area> connectedAreas = new HashSet<Area>();
        for(Line line : getConnectedLines())
            for(Line otherLine : line.getLinkedLines())
                connectedAreas.add(otherLine.getParent());

        return connectedAreas;
    }

    public boolean containsPoint(double x, double y) {
        return getPolygon().containsPoint(x, y);
    }

    /**
     * Returns the node of the adjacent border line that meets the given node at the shared corner:
     * for a start node, the previous line's end; for an end node, the next line's start. The
     * result stays null if the node belongs to no border line.
     */
    public PointNode getOppositeNode(PointNode pointNode) {
        PointNode result = null;
        List<Line> lines = getChildren();
        int n = lines.size();

        for (int i = 0; i < n && result == null; i++) {
            Line line = lines.get(i);

            if (pointNode == line.getStartNode())
                result = lines.get((i-1+n) % n).getEndNode();
            else if (pointNode == line.getEndNode())
                result = lines.get((i+1) % n).getStartNode();
        }

        assert result.samePositionAs(pointNode);
        return result;
    }

    public Polygon2D getPolygon() {
        return new Polygon2D(getVertices());
    }

    public boolean isWellFormed() {
        return isClosedLoop(getChildren());
    }

    /**
     * The last line is checked against the first, so the wrap-around joint counts too. Needs a
     * non-empty list.
     */
    public static boolean isClosedLoop(final List<Line> border) {
        boolean broken = false;
        Line previousLine = border.get(border.size() - 1);
        for (int i = 0; i < border.size(); i++) {
            Line line = border.get(i);
            if (!line.getStartNode().samePositionAs(previousLine.getEndNode())) {
                broken = true;
                break;
            }
            previousLine = line;
        }
        return !broken;
    }

    /**
     * Writes one text line per joint in the same wrap-around order as isClosedLoop, marking gaps
     * with " <!!!> "; with brokenOnly only the gaps are listed.
     */
    public static String describeBorder(List<Line> border, boolean brokenOnly) {
        StringBuilder sb = new StringBuilder();
        Line previousLine = border.get(border.size() - 1);
        for (int i = 0; i < border.size(); i++) {
            Line line = border.get(i);
            boolean broken = !line.getStartNode().samePositionAs(previousLine.getEndNode());

            if (!brokenOnly || broken) {
                sb.append(previousLine.describe());
                sb.append(broken ? " <!!!> " : " <=> ");
                sb.append(line.describe());
                sb.append("\n");
            }

            previousLine = line;
        }
        return sb.toString();
    }

    /**
     * Each type fixes how height is determined, whether edges carry heights, and whether it is a
     * surrounding area.
     */
    public enum AreaType {

        FLAT(HeightProperty.CONSTANT, false, false),
        RAMP(HeightProperty.FIXED_INTERVAL, true, false),
        VARYING_HEIGHT(HeightProperty.VARYING, false, false),
        RAMP_MOVING(HeightProperty.FIXED_INTERVAL, true, false),
        FLAT_SURROUNDING_AREA(HeightProperty.CONSTANT, false, true),
        RAMP_SURROUNDING_AREA(HeightProperty.FIXED_INTERVAL, true, true)
        ;

        private final HeightProperty heightProperty;
        private final boolean hasLinesWithHeight;
        private final boolean isSurroundingArea;

        AreaType(final HeightProperty heightProperty, final boolean hasLines, final boolean isSurroundingArea) {
            this.heightProperty = heightProperty;
            this.hasLinesWithHeight = hasLines;
            this.isSurroundingArea = isSurroundingArea;
        }

        /**
         * Matches against toString, so the lower-case hyphenated form is expected, e.g.
         * "ramp-moving"; "RAMP_MOVING" throws.
         */
        public static AreaType fromString(final String name) {
            AreaType result = null;

            for (AreaType areaType : AreaType.values()) {
                if(areaType.toString().equals(name)) {
                    result = areaType;
                    break;
                }
            }

            if (result == null) {
                throw new RuntimeException("unknown type: " + name);
            }

            return result;
        }

        public static AreaType getDefault() {
            return FLAT;
        }

        public boolean isFlat() {
            // True only for FLAT, not for FLAT_SURROUNDING_AREA, although both have constant
            // height.
            return this == getDefault();
        }

        public static boolean isValidName(String name) {
            boolean result = false;

            for (AreaType areaType : AreaType.values()) {
                if (areaType.toString().equals(name)) {
                    result = true;
                    break;
                }
            }

            return result;
        }

        public boolean hasConstantHeight() {
            return getHeightProperty() == HeightProperty.CONSTANT;
        }

        /** Returns true if the height of the area can be determined from edges of the area polygon (see method getHeightRange()). */
        public boolean hasLinesWithHeight() {
            return hasLinesWithHeight;
        }

        public boolean isVaryingHeight() {
            // Only VARYING_HEIGHT; it is currently the only constant with HeightProperty.VARYING.
            return this == VARYING_HEIGHT;
        }

        public HeightProperty getHeightProperty() {
            return this.heightProperty;
        }

        public boolean isSurroundingArea() {
            return isSurroundingArea;
        }

        @Override
        public String toString() {
            // E.g. FLAT_SURROUNDING_AREA becomes "flat-surrounding-area"; fromString and
            // isValidName depend on this form.
            return super.toString().replace('_', '-').toLowerCase(Locale.ENGLISH);
        }

        public enum HeightProperty {

            CONSTANT, /*horizontal*/
            FIXED_INTERVAL, /*e.g. ramps*/
            VARYING /*height hard to determine*/
            ;
        }
    }
}
