package at.ixdavan.bauinf.plausibility;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IpsTestSupport;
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

    private static int ids = 1;

    private static Area flatArea(double x0, double x1, double height) {
        Area area = IpsTestSupport.rectangle(ids++, x0, 0, x1, 4, height);
        area.setAreaType(Area.AreaType.FLAT);
        return area;
    }

    @Test
    public void positionAboveGroundFloorMovesOntoGalleryAtItsHeight() {
        SensorTestSupport.general();
        RegionNode region = new RegionNode(ids++);
        Building building = new Building(ids++);
        Floor floor = new Floor(ids++);
        region.addChild(building);
        building.addChild(floor);
        floor.addChild(flatArea(0, 4, 0));
        floor.addChild(flatArea(6, 10, 3));

        BimPlausibilityManager manager = new BimPlausibilityManager(region);
        final List<TimestampedPosition> out = new ArrayList<TimestampedPosition>();
        manager.setSource(new PositionListener() {
            @Override
            public void onPosition(TrackOwner sender, TimestampedPosition position) {
                out.add(new TimestampedPosition(position));
            }
        });

        manager.onPosition(null, new TimestampedPosition(1, 2, 2, 0));
        assertEquals(2, out.get(0).x, 1e-9);
        assertEquals(0, out.get(0).z, 1e-9);

        // 3 m up over the ground floor: the only area at that height is the gallery 3 m east
        manager.onPosition(null, new TimestampedPosition(2, 3, 2, 3));
        TimestampedPosition moved = out.get(1);
        assertEquals(6, moved.x, 1e-9);
        assertEquals(3, moved.z, 1e-9);
        assertEquals(0.4, Math.min(moved.y, 4 - moved.y), 1e-9);
    }
}
