package at.ixdavan.bauinf.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import at.ixdavan.bauinf.io.IpsRoundTripTest;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.AreaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class BimControlTest {

    @Test
    public void followsTheTrackAcrossAreasAndFloors() {
        RegionNode model = IpsRoundTripTest.model();
        Floor ground = model.getChildById(1).getChildById(1);
        Floor upper = model.getChildById(1).getChildById(2);
        final List<String> events = new ArrayList<String>();
        BimControl control = new BimControl(model, 2.0, true);
        assertSame(upper, control.getSelectedFloor());
        control.addListener(new BimControlListener() {
            @Override
            public void onFloorChanged(Floor oldFloor, Floor newFloor) {
                events.add("floor " + newFloor.getLabel());
            }

            @Override
            public void onAreaChanged(Area oldArea, Area newArea) {
                events.add(newArea == null ? "no area" : newArea.getLabel());
            }
        });

        PositionTrack track = new PositionTrack(new ArrayList<TimestampedPosition>(), UUID.randomUUID(), "test");
        control.setPositionSource(track);
        track.addPosition(new TimestampedPosition(1, 1, 1, 0.2));
        track.addPosition(new TimestampedPosition(2, 6, 1, 0.1));
        track.addPosition(new TimestampedPosition(3, 9, 1, 0.1));
        track.addPosition(new TimestampedPosition(4, 1, 1, 2.9));

        assertEquals("[floor EG, area 1, area 2, no area, floor , area 1]", events.toString());
        assertEquals(3.0, control.getHeightAt(1, 1), 0);
        assertEquals(2, AreaUtils.findAreasAt(model, 2, 2).size());
        assertEquals(3.0, AreaUtils.minimumSpacing(model.getChildById(1)), 0);
        control.dispose();
        track.addPosition(new TimestampedPosition(5, 6, 1, 0));
        assertEquals(6, events.size());
    }
}
