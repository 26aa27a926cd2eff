package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.i14y.LineSegment;
import at.ixdavan.bauinf.i14y.LineSegments;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.utils.LineIntersection;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implementation of the area sweep algorithm.
 */
public class AreaSweep
{
    /** Initial step length used when probing around an intersection point. */
    protected static final double MIN_STEP = 0.01;

    /**
     * Executes the sweep for the given area and line.
     *
     * @param area The area to sweep.
     * @param start The start of the line segment.
     * @param end The end of the line segment.
     */
    public static Set<Area> sweep(Area area, Vector2D start, Vector2D end)
    {
        // The segment must either start inside the area or enter it validly. This is only checked
        // when assertions are enabled.
        boolean startInside = area.getPolygon().containsPoint(start);
        assert startInside || isEntering(area, start, end);

        // An offset of 0 means the whole segment, from its start, is considered.
        return sweepRecursive(new AreaOffset(area, 0), start, end);
    }


    /**
     * Checks if the given line segment enters the given area in a valid fashion.
     *
     * @param area The area to sweep.
     * @param start The start of the line segment.
     * @param end The end of the line segment.
     */
    private static boolean isEntering(Area area, Vector2D start, Vector2D end)
    {
        // To prevent code duplicates, we use the buildEvents-methods.
        TreeMap<LineIntersection, Line> events = buildEvents(new AreaOffset(area, 0), start, end);

        boolean isValidEnter = false;

        if(! events.isEmpty())
        {
            // If there is an event...
            LineIntersection event = events.firstKey();

            // It is a valid enter if it is no endpoint hit or it lies at the start of the segment.
            isValidEnter = ! event.isEndpointHit() || event.getFraction() == 0;
        }

        return isValidEnter;
    }

    /**
     * Implements the event processing.
     */
    private static Set<Area> sweepRecursive(AreaOffset start, Vector2D segStart, Vector2D segEnd)
    {
        Set<Area> result = new HashSet<>();

        // Get the next, first line segments to cross.
        TreeMap<LineIntersection, Line> events = buildEvents(start, segStart, segEnd);

        Area area = start.area;

        // With no remaining events ahead of the offset, the rest of the segment stays inside this
        // area.
        if (events.size() > 0)
        {

            // Classify the area with respect to the line segment.
            IntersectionType type = classify(area, segStart, segEnd, events);

            Set<AreaOffset> offsets = new HashSet<>();

            // Handle the different types of intersections.
            if(type.isOutward())
            {
                // We got outside, need to take the neighboring cell(s).

                // We need the two intersections as a pre-condition of this method.
                List<LineIntersection> eventList = firstEvents(events, 2);

                // Determine the offsets.
                offsets = nextOffsets(area, segStart, segEnd, eventList.get(0), eventList.get(1), events, type);

                // Special-case: full sweep of a cell.
                if (findEvent(events, type.getEventCount()).getFraction() == 1)
                    result.add(area);
            }
            else
            {
                boolean fullCrossing = isCompleteCrossing(events, type);

                // Did we pass the area in a single line?
                if (fullCrossing)
                {
                    result.add(area);
                }
                else
                {
                    // Continue in this area from the computed fraction.
                    double targetOffset = computeSweepFraction(area, segStart, segEnd, events, type);

                    // Prevent computational errors.
                    assert targetOffset > start.length;

                    offsets.add(new AreaOffset(area, targetOffset));
                }
            }

            // Recursively go to next, element.
            for(AreaOffset offset : offsets)
            {
                // A re-entry into the same area must lie strictly further along the segment,
                // otherwise the recursion could loop forever.
                assert offset.area != area || offset.length > start.length;
                result.addAll(sweepRecursive(offset, segStart, segEnd));
            }
        }
        // No events: the rest of the segment lies in this area.
        else result.add(area);

        return result;
    }

    /**
     * Tests if the line segment fully crosses the given area.
     *
     * @param events All events.
     * @param type The event type.
     */
    private static boolean isCompleteCrossing(TreeMap<LineIntersection, Line> events, IntersectionType type)
    {
        // A pseudo intersection (an overlap with nothing after it) counts as a full crossing
        // without looking at any fraction.
        return (type == IntersectionType.PSEUDO_INTERSECTION) || (findEvent(events, type.getEventCount()).getFraction() == 1);
    }

    /**
     * Returns the first of the first <code>count</code> events that has an intersection point, or null.
     */
    private static LineIntersection findEvent(TreeMap<LineIntersection, Line> events, int count)
    {
        // Note: firstEvent always exists.
        LineIntersection maxCurrentEvent = events.firstKey();
        LineIntersection result = null;

        // Overlap events have no point and are skipped. The result is null if none of the first
        // count events has a point.
        for(int i = 0; i < count && maxCurrentEvent != null && result == null; i++)
        {
            // Check if event
            if(maxCurrentEvent.getPoint() != null)
                result = maxCurrentEvent;
            else
                maxCurrentEvent = events.higherKey(maxCurrentEvent);
        }

        return result;
    }

    /**
     * Computes the fractional offset to stop at for crossing the given area.
     */
    private static double computeSweepFraction(
            Area area, Vector2D segStart, Vector2D segEnd, TreeMap<LineIntersection, Line> events, IntersectionType type)
    {
        assert events.firstKey().getPoint() != null || type.getEventCount() == 2;

        LineIntersection entering = findEvent(events, 2);

        // Compute the actual target position.
        Vector2D[] inOut = nearPoints(area, segStart, segEnd, entering);
        Vector2D target = new Vector2D(inOut[1]);

        // The new fraction is position-start/(end-start).
        Vector2D startEndVector = segEnd.minus(segStart);
        target = target.minus(segStart);

        // This is clamped to 1. For example, with a segment length of 10 and a target 4 from the
        // start, the fraction is 0.4.
        return  Math.min(1, target.length()/startEndVector.length());
    }

    /**
     * Based on the termination-event and the type of the event, determine the new area offsets.
     */
    private static Set<AreaOffset> nextOffsets(
            Area area, Vector2D segStart, Vector2D segEnd, LineIntersection event1, LineIntersection event2,
            TreeMap<LineIntersection, Line> events, IntersectionType type)
    {
        Set<AreaOffset> result = new HashSet<>();

        List<LineIntersection> relevantEvents = new ArrayList<>();

        // Determine relevant events.
        switch (type)
        {
            // In a vertex crossing both edges meet at one point, so areas adjacent to either edge
            // are candidates.
            case VERTEX_CROSSED_OUTWARD:
                // We cross the edge-point => need both.
                relevantEvents.add(event1);
                relevantEvents.add(event2);
                break;
            case CROSSED_SECOND_OUTWARD:
            case GRAZED_OUTSIDE:
                relevantEvents.add(event2); // Need second.
                break;
            case GRAZED_INSIDE:
            case SEMI_CROSSED_VERTEX_OUTWARD:
                relevantEvents.add(event1); // Need first event; also continue in this area.
                double targetOffset = computeSweepFraction(area, segStart, segEnd, events, type);
                result.add(new AreaOffset(area, targetOffset));
                break;
            case CROSSED_LINE_OUTWARD: // Just crossed; need first.
                relevantEvents.add(event1);
                break;
            default:
                // This should not happen - all cases should have been covered.
                assert false: "unkown type: " + type;
        }

        assert relevantEvents.size() <= type.getEventCount();
        // Two relevant events must share the same point, which is the vertex.
        assert  relevantEvents.size() == 1 || event1.getPoint().equals(event2.getPoint());

        // Find new areas.
        Set<Area> possibleAreas = adjacentAreas(events.get(relevantEvents.get(0)));

        if(relevantEvents.size() > 1)
        {
            assert relevantEvents.size() == 2;
            possibleAreas.addAll(adjacentAreas(events.get(relevantEvents.get(1))));
        }

        // Continue in all found areas at the fraction of the first relevant event.
        result.addAll(AreaOffset.ofOffset(relevantEvents.get(0).getFraction()).withAreas(possibleAreas));

        return result;
    }

    /**
     * Returns the <code>count</code> first events.
     */
    private static List<LineIntersection> firstEvents(TreeMap<LineIntersection, Line> events, int count)
    {
        List<LineIntersection> result = new ArrayList<>(count);

        LineIntersection e = events.firstKey();

        // Get the <count> events, or fill with non-existent.
        for(int i = 0; i < count; i++)
        {
            // This pads with null when fewer than count events exist, so eventList.get(1) may be
            // null for single-event types.
            if(e != null)
            {
                result.add(e);
                e = events.higherKey(e);
            }
            else
            {
                result.add(null);
            }
        }

        assert result.size() == count;
        return result;
    }

    /**
     * Returns all areas sharing this line.
     */
    private static Set<Area> adjacentAreas(Line line)
    {
        Set<Area> result = new HashSet<>();

        // A line with no linked lines (an outer boundary) yields an empty set, which ends that
        // branch of the sweep.
        if(line.hasLinkedLines())
        {
            for(Line l : line.getLinkedLines())
            {
                assert l.hasLinkedLines();
                result.add(l.getParent());
            }
        }

        return result;
    }

    /* *******************************************************************
     * EVENT PROCESSING
     * *******************************************************************
     */
    /**
     * Builds the events in the given area.
     *
     * @param segStart The start of the line segment.
     * @param segEnd   The end of the line segment.
     * @return A tree-map of all events.
     */
    private static TreeMap<LineIntersection, Line> buildEvents(AreaOffset startFrom, Vector2D segStart, Vector2D segEnd)
    {
        // 1) Extract all lines.
        // 2) Compute all intersections.
        // 3) Keep the intersections lying at or behind the given offset.
        // 4) Order the result with the comparator.

        SweepComparator comparator = new SweepComparator(true);
        // The comparator orders events along the segment, so firstKey and higherKey walk them from
        // start to end.
        TreeMap<LineIntersection, Line> events = new TreeMap<>(comparator);

        LineSegment mainLine = LineSegments.of(segStart, segEnd);

        for(Line toCompare : startFrom.area.getLines())
        {
            LineIntersection event = new LineIntersection(mainLine, toCompare.getSegment(), 0, 0);
            boolean process = false;

            if(event.getPoint() != null)
            {
                // The comparison uses >=, so an event lying exactly at the current offset is kept
                // and seen again when continuing from it.
                process = event.isOnBothSegments() && event.getFraction() >= startFrom.length;
            }
            else if(event.isOverlap())
            {
                // overlapping segments
                assert event.getOverlapStart() < event.getOverlapEnd();
                // An overlap is kept if any part of it reaches the current offset, judged by its
                // end.
                process = event.isOverlapOnSegment() && event.getOverlapEnd() >= startFrom.length;
            }

            if(process)
            {
                Line existing = events.put(event, toCompare);
                // Distinct lines must produce distinct keys under the comparator; an equal key
                // would silently replace the earlier line.
                assert existing == null;
            }
        }

        return events;
    }

    /* *******************************************************************
     * INTERSECTION TYPE
     * *******************************************************************
     */

    /**
     * Enum for the intersection type of a given line segment.
     */
    public enum IntersectionType
    {
        PSEUDO_INTERSECTION, // Overlap as first event without a second event.

        CROSSED_LINE_OUTWARD,  // Leaves the area across an edge.
        CROSSED_SECOND_OUTWARD, // Overlap first, leaves the area at the second event.

        CROSSED_LINE_INWARD,   // Enters the area across an edge.
        CROSSED_SECOND_INWARD, // Overlap first, enters the area at the second event.

        VERTEX_CROSSED_OUTWARD, // Leaves the area through a vertex.
        VERTEX_CROSSED_INWARD,  // Enters the area through a vertex.

        GRAZED_INSIDE,          // Touches the border and stays inside.
        GRAZED_OUTSIDE,         // Touches the border and stays outside.

        SEMI_CROSSED_VERTEX_OUTWARD,  // Vertex followed by an overlap, coming from inside.
        SEMI_CROSSED_VERTEX_INWARD;   // Vertex followed by an overlap, coming from outside.

        /** Checks if this intersection describes an outward-sweep */
        public boolean isOutward()
        {

            boolean result = false;

            switch (this)
            {
                case CROSSED_LINE_OUTWARD:
                case GRAZED_INSIDE:
                case SEMI_CROSSED_VERTEX_OUTWARD:
                case VERTEX_CROSSED_OUTWARD:
                case CROSSED_SECOND_OUTWARD:
                case GRAZED_OUTSIDE:
                    result = true;
                    break;
            }

            return result;
        }

        /** Each state can have one or two intersections,
         * which are expected to be encountered in the event-queue.
         */
        public int getEventCount()
        {
            // Types not listed here expect a single event.
            int result = 1;
            switch (this)
            {
                case GRAZED_INSIDE:
                case SEMI_CROSSED_VERTEX_OUTWARD:
                case VERTEX_CROSSED_OUTWARD:
                case CROSSED_SECOND_OUTWARD:
                case GRAZED_OUTSIDE:
                case CROSSED_SECOND_INWARD:
                case VERTEX_CROSSED_INWARD:
                case SEMI_CROSSED_VERTEX_INWARD:
                    result = 2;
            }

            return result;
        }
    }

    /**
     * Classifies the intersection type based on the first line segment to be intersected.
     */
    private static IntersectionType classify(Area area, Vector2D segStart, Vector2D segEnd, TreeMap<LineIntersection, Line> events)
    {

        LineIntersection first = events.firstKey();
        LineIntersection second = events.higherKey(first);

        IntersectionType type;

        if(first.isOverlap())
        {
            assert second == null || ! second.isOverlap();
            type = classifyOverlap(area, segStart, segEnd, first, second);
        }
        else if(second != null  && second.isOverlap())
        {
            type = classifyVertexOverlap(area, segStart, segEnd, first, second);
        }
        else
        {
            // Cases: Intersection, edge-point, edge-edge.
            boolean isEdgeEdgePoint = first.isVertexHit();
            assert ! isEdgeEdgePoint || (second != null && second.isVertexHit());

            // Get the two near-points.
            Vector2D[] points = nearPoints(area, segStart, segEnd, first);

            Polygon2D polygon = area.getPolygon();

            boolean startContained = polygon.containsPoint(points[0]);
            boolean endContained = polygon.containsPoint(points[1]);

            // Check if we grazed the area + its interpretation.
            if(startContained == endContained)
            {
                type = startContained ? IntersectionType.GRAZED_INSIDE : IntersectionType.GRAZED_OUTSIDE;
            }
            else if(startContained)
            {
                // Outward crossing.
                type = isEdgeEdgePoint ? IntersectionType.VERTEX_CROSSED_OUTWARD : IntersectionType.CROSSED_LINE_OUTWARD;
            }
            else
            {
                // Inward crossing.
                type = isEdgeEdgePoint ? IntersectionType.VERTEX_CROSSED_INWARD : IntersectionType.CROSSED_LINE_INWARD;
            }
        }

        return type;
    }

    /**
     * Check for pseudo-intersection / crossing of two line-segments.
     */
    private static IntersectionType classifyOverlap(Area area, Vector2D segStart, Vector2D segEnd, LineIntersection event1, LineIntersection event2)
    {
        IntersectionType type;

        // Test-case 1: Second-segment does not exist.
        if(event2 == null)
        {
            type = IntersectionType.PSEUDO_INTERSECTION;
        }
        else
        {
            // Test-case 2: Second segment exists.
            // Determine if we crossed inwards, or crossed outwards.
            Vector2D[] termPoints = nearPoints(area, segStart, segEnd, event2);
            Polygon2D polygon = area.getPolygon();

            boolean result = polygon.containsPoint(termPoints[1]);

            type = result ? IntersectionType.CROSSED_SECOND_INWARD : IntersectionType.CROSSED_SECOND_OUTWARD;
        }

        return type;
    }

    /**
     * Classify the case where the first intersection is a vertex hit
     * followed by a line-segment overlap.
     */
    private static IntersectionType classifyVertexOverlap(Area area, Vector2D segStart, Vector2D segEnd, LineIntersection event1, LineIntersection event2)
    {
        assert event1.isVertexHit();

        // Determine if we crossed inwards, or crossed outwards.
        Vector2D[] termPoints = nearPoints(area, segStart, segEnd, event1);
        Polygon2D polygon = area.getPolygon();

        return polygon.containsPoint(termPoints[0]) ? IntersectionType.SEMI_CROSSED_VERTEX_OUTWARD : IntersectionType.SEMI_CROSSED_VERTEX_INWARD;
    }


    /**
     * Returns the two nearest points to the given event which fall in the direction segStart-segEnd.
     */
    private static Vector2D[] nearPoints(Area area, Vector2D segStart, Vector2D segEnd, LineIntersection event)
    {
        // A vertex hit appears as two events, one per edge meeting there, so the probe may see two
        // hits.
        int requiredHits = event.isVertexHit() ? 2 : 1;

        Vector2D termPoint = new Vector2D(event.getPoint());
        Vector2D offset = bisectOffset(segEnd.minus(segStart), termPoint, area, requiredHits);

        // The two points lie just before and just after the event along the segment's direction.
        return new Vector2D[] {termPoint.minus(offset), termPoint.plus(offset)};
    }


    /**
     * Determines the offset to the given termPoint such that at most <code>requiredHits</code>
     * events are detected in the area.
     *
     * @return The 2D offset from termPoint.
     */
    private static Vector2D bisectOffset(
            Vector2D segVector, Vector2D termPoint, Area area, int requiredHits)
    {

        // The direction is normalized to a length of MIN_STEP. For example, a segVector of length
        // 5 is multiplied by 0.002, giving a length of 0.01.
        Vector2D _segVector = segVector.scaled(MIN_STEP/segVector.length());

        AreaOffset start = new AreaOffset(area, 0);
        Vector2D nearStart;
        Vector2D nearEnd;

        // The probe is halved until a segment through termPoint crosses no more than requiredHits
        // edges. Because scaling happens after the probe is built, the returned vector is half the
        // length of the last one tested.
        do {
            nearStart = termPoint.plus(_segVector);
            nearEnd = termPoint.minus(_segVector);
            _segVector.scale(0.5);
        }  while(buildEvents(start, nearStart, nearEnd).size() > requiredHits);

        return _segVector;
    }
}
