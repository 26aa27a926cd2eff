/*
 * Puts a CorrectionPipe behind a HeadingLocationCorrection source and records the positions at the
 * pipe's last stage. A user location correction immediately re-emits the current position shifted,
 * and the same offset applies to later positions. A heading correction then turns the following
 * steps about the last corrected position, while timestamps pass through unchanged.
 */
package at.ixdavan.bauinf.position;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.plausibility.HeadingLocationCorrection;
import at.ixdavan.bauinf.position.TransformationChangeListener.ChangeCause;
import at.ixdavan.bauinf.sensor.SensorTestSupport;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

/**
 * The correction pipe applies the user's location and heading corrections to the positions of
 * its source.
 */
public class CorrectionPipeTest {

    @After
    public void tearDown() {
        ApplicationState.reset();
    }

    @Test
    public void userLocationAndHeadingCorrectionsApplyToLaterPositions() {
        SensorTestSupport.general();
        // The global position source is registered before the pipe is built and is cleared again
        // in tearDown.
        ApplicationState.setPositionSource(new PositionSourceManager());
        HeadingLocationCorrection source = new HeadingLocationCorrection(ChangeCause.GPS, UUID.randomUUID());
        CorrectionPipe pipe = new CorrectionPipe(source, null, false, null);
        final List<TimestampedPosition> out = new ArrayList<TimestampedPosition>();
        // The listener is attached to the pipe's last stage, so it receives positions only after
        // every correction has been applied.
        pipe.getLastSource().setSource(new PositionListener() {
            @Override
            public void onPosition(TrackOwner sender, TimestampedPosition position) {
                out.add(new TimestampedPosition(position));
            }
        });

        source.onPosition(null, new TimestampedPosition(1, 1, 0, 0));
        assertEquals(1, out.get(0).x, 1e-9);

        // the user puts the current position 2 m further east
        pipe.setPosition2D(3, 0);
        // Setting the position emits a corrected copy of the current position at once: raw x = 1
        // now appears at x = 3, an offset of +2.
        assertEquals(3, out.get(1).x, 1e-9);
        source.onPosition(null, new TimestampedPosition(2, 2, 0, 0));
        // The offset persists: raw x = 2 becomes 2 + 2 = 4.
        assertEquals(4, out.get(2).x, 1e-9);
        assertEquals(0, out.get(2).y, 1e-9);

        // a heading correction of 90 degrees turns the following steps
        pipe.setThreshold(90);
        source.onPosition(null, new TimestampedPosition(3, 3, 0, 0));
        TimestampedPosition turned = out.get(out.size() - 1);
        // The raw step from x = 2 to x = 3 is 1 m along x. Turned by 90 degrees about the last
        // corrected point (4, 0), it keeps x = 4 and moves 1 m in y. The assertion allows either
        // sign of y.
        assertEquals(4, turned.x, 1e-9);
        assertEquals(1, Math.abs(turned.y), 1e-9);
        assertEquals(3, turned.timestamp, 0);
    }
}
