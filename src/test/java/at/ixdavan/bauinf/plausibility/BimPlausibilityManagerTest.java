/*
 * Feeds positions into a BimPlausibilityManager built over a one-floor region and records what it
 * passes on. Positions that lie on an area at their height pass unchanged. Positions that lie on
 * no area at their height are moved onto the nearest area at that height. Stairs are an area of
 * varying height linked to a ground area and a gallery. A height inside their range stays on them,
 * and a height above it is moved.
 */
package at.ixdavan.bauinf.plausibility;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IpsTestSupport;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.SensorTestSupport;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Positions that do not lie on a walkable area of the building model are moved onto the nearest
 * area at their height, and the tracking offset follows.
 */
public class BimPlausibilityManagerTest {

    /**
     * This counter is shared by all tests in the class and only grows. Every area, region,
     * building and floor built here gets an id that is unique within the run.
     */
    private static int ids = 1;

    private static Area flatArea(double x0, double x1, double height) {
        return area(x0, x1, height, Area.AreaType.FLAT);
    }

    /** a 4 m deep area from x0 to x1 */
    private static Area area(double x0, double x1, double height, Area.AreaType type) {
        Area area = IpsTestSupport.rectangle(ids++, x0, 0, x1, 4, height);
        area.setAreaType(type);
        return area;
    }

    /**
     * Links both lines to each other, because a link added on one line alone would connect the
     * areas in one direction only.
     */
    private static void link(Line a, Line b) {
        a.addLinkedLine(b);
        b.addLinkedLine(a);
    }

    /**
     * The manager sees a region with exactly these areas on one floor. Each position it passes on
     * is appended to out through the listener set as its source.
     */
    private static BimPlausibilityManager manager(List<TimestampedPosition> out, Area... areas) {
        RegionNode region = new RegionNode(ids++);
        Building building = new Building(ids++);
        Floor floor = new Floor(ids++);
        region.addChild(building);
        building.addChild(floor);
        for (Area area : areas) {
            floor.addChild(area);
        }
        BimPlausibilityManager manager = new BimPlausibilityManager(region);
        manager.setSource(new PositionListener() {
            @Override
            public void onPosition(TrackOwner sender, TimestampedPosition position) {
                // Copies each position, so the list keeps the values as they were when delivered.
                out.add(new TimestampedPosition(position));
            }
        });
        return manager;
    }

    @Test
    public void positionAboveGroundFloorMovesOntoGalleryAtItsHeight() {
        SensorTestSupport.general();
        List<TimestampedPosition> out = new ArrayList<TimestampedPosition>();
        BimPlausibilityManager manager = manager(out, flatArea(0, 4, 0), flatArea(6, 10, 3));

        // The arguments are timestamp, x, y and z, as the assertions below read them. The point
        // (2, 2) at height 0 lies inside the ground area, so it passes unchanged.
        manager.onPosition(null, new TimestampedPosition(1, 2, 2, 0));
        assertEquals(2, out.get(0).x, 1e-9);
        assertEquals(0, out.get(0).z, 1e-9);

        // 3 m up over the ground floor: the only area at that height is the gallery 3 m east
        manager.onPosition(null, new TimestampedPosition(2, 3, 2, 3));
        TimestampedPosition moved = out.get(1);
        // The gallery spans x from 6 to 10, so its nearest point to x = 3 is on its left edge at x
        // = 6.
        assertEquals(6, moved.x, 1e-9);
        assertEquals(3, moved.z, 1e-9);
        // The moved point must lie 0.4 m inside one of the gallery's long edges. The test accepts
        // either edge.
        assertEquals(0.4, Math.min(moved.y, 4 - moved.y), 1e-9);
    }

    @Test
    public void positionOnStairsWithinTheirHeightRangeStaysAndOneAboveIsMoved() {
        SensorTestSupport.general();
        // stairs from the ground floor (height 0) up to the gallery (height 3)
        Area ground = flatArea(0, 4, 0), stairs = area(4, 6, Double.NaN, Area.AreaType.VARYING_HEIGHT), gallery = flatArea(6, 10, 3);
        link(stairs.getChildren().get(3), ground.getChildren().get(1));
        link(stairs.getChildren().get(1), gallery.getChildren().get(3));
        List<TimestampedPosition> out = new ArrayList<TimestampedPosition>();
        BimPlausibilityManager manager = manager(out, ground, stairs, gallery);

        // At x = 5 the point lies on the stairs, and the height 1.5 is between the linked heights
        // 0 and 3, so it stays as given.
        manager.onPosition(null, new TimestampedPosition(1, 5, 2, 1.5));
        assertEquals(5, out.get(0).x, 1e-9);
        assertEquals(2, out.get(0).y, 1e-9);
        assertEquals(1.5, out.get(0).z, 1e-9);

        // 5 m is above the stairs' range: the position is moved (onto the stairs' corner)
        manager.onPosition(null, new TimestampedPosition(2, 5, 2, 5));
        assertEquals(6, out.get(1).x, 1e-9);
        assertEquals(4, out.get(1).y, 1e-9);
    }
}
