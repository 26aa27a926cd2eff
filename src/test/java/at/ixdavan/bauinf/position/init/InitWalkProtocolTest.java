/*
 * Runs the init-walk protocol between a DeviceManager on the control side and a MobileDeviceLocal
 * over a pair of fake modems. The modems deliver every payload synchronously to the other side
 * after encoding it to bytes and decoding it with the merlin codec. The first test covers
 * registration, the calibrating answer to an init-walk start, and shutdown. The second feeds a raw
 * track along x through a fixed-distance init walk towards +y, and checks that later positions are
 * turned and moved to start at the given point. Both sides run on their own timing, so states are
 * polled with a timeout.
 */
package at.ixdavan.bauinf.position.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.comm.merlin.ConnectionListener;
import at.ixdavan.bauinf.comm.merlin.ControlModem;
import at.ixdavan.bauinf.comm.merlin.DataSink;
import at.ixdavan.bauinf.comm.merlin.MobileModem;
import at.ixdavan.bauinf.comm.merlin.PacketCodec;
import at.ixdavan.bauinf.network.payload.types.Payload;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.PositionTrackRegistry;
import at.ixdavan.bauinf.sensor.SensorTestSupport;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

/**
 * The init-walk protocol between the control desk (DeviceManager) and a mobile device, with every
 * packet going through the merlin packet codec as bytes between the two modems.
 */
public class InitWalkProtocolTest {

    /**
     * Every packet the mobile side sends reaches the control side as coming from this address.
     */
    private static final short MOBILE_ADDRESS = 7;

    /** both ends of a modem link; each packet is encoded and decoded on its way */
    static class Link {
        /**
         * Each sink is null until its side registers one through setDataSink, so neither modem can
         * deliver before the other end is set up.
         */
        DataSink controlSink, mobileSink;

        static Payload wire(Payload payload) {
            // Each payload is encoded to bytes and decoded again, so both sides only ever see what
            // the codec can carry.
            return PacketCodec.decode(PacketCodec.toBytes(payload));
        }

        final ControlModem control = new ControlModem() {
            public boolean send(short address, Payload payload) {
                // Delivery happens on the sender's thread, and the send always reports success.
                mobileSink.deliver(address, wire(payload));
                return true;
            }
            public void setDataSink(DataSink sink) { controlSink = sink; }
            public boolean connect() { return true; }
            public boolean addListener(ConnectionListener l) { return true; }
            public void disconnect() { }
            public boolean removeListener(ConnectionListener l) { return true; }
        };

        final MobileModem mobile = new MobileModem() {
            public boolean isInRange() { return true; }
            public boolean isConnected() { return true; }
            public boolean send(Payload payload, boolean raw) {
                // The raw flag is ignored, and every packet is delivered under the fixed mobile
                // address.
                controlSink.deliver(MOBILE_ADDRESS, wire(payload));
                return true;
            }
            public void setDataSink(DataSink sink) { mobileSink = sink; }
            public boolean connect() { return true; }
            public boolean addListener(ConnectionListener l) { return true; }
            public void disconnect() { }
            public boolean removeListener(ConnectionListener l) { return true; }
        };
    }

    @After
    public void tearDown() {
        ApplicationState.reset();
    }

    /**
     * Polls every 20 ms for up to 5 s until the value equals expected, then asserts once more. A
     * timeout thus fails with the last value seen. expected must not be null.
     */
    private static void await(Object expected, java.util.concurrent.Callable<Object> actual) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(actual.call()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, actual.call());
    }

    @Test
    public void registrationAndStartOfInitWalkRoundTrip() throws Exception {
        SensorTestSupport.general();
        ApplicationState.setDeviceId(UUID.randomUUID());
        Link link = new Link();
        DeviceManager desk = new DeviceManager(link.control);

        final MobileDeviceLocal mobile = new MobileDeviceLocal();
        ControlDeviceProxy toDesk = new ControlDeviceProxy(link.mobile, mobile);
        // Telling the mobile device that a control device is available starts registration with
        // the desk over the link.
        mobile.onControlDeviceAvailable(toDesk);

        await(MobileState.WAIT_FOR_INITIAL_POSITION_REQUEST, mobile::getState);
        assertEquals(1, desk.getDeviceEntries().size());
        final DeviceRegistration entry = desk.getDeviceEntries().get(0);
        assertEquals(ApplicationState.getDeviceId(), entry.mobileDevice.getUuid());
        assertEquals(ControlState.WAIT_FOR_INITIALIZATION_START, entry.controlDevice.getState());

        // the mobile device has no track yet, so it answers that it is still calibrating
        assertTrue(entry.controlDevice.startInitWalk(new InitialAngleTest(new Vector2D(1, 2))));
        await(MobileState.WAIT_FOR_TRACK, mobile::getState);
        // The desk waits for the end of calibration because the mobile device had no local track
        // to answer with.
        await(ControlState.WAIT_FOR_CALIBRATION_END, () -> entry.controlDevice.getState());

        desk.shutdown();
        // Shutting down the desk moves the registered control device into its shutting-down state.
        assertEquals(ControlState.SHUTTING_DOWN, entry.controlDevice.getState());
    }

    @Test
    public void initWalkWithFixedDistanceTurnsTheWalkAboutItsStart() throws Exception {
        SensorTestSupport.general();
        ApplicationState.setDeviceId(UUID.randomUUID());
        ApplicationState.setPositionProvider(new PositionTrackRegistry());
        Link link = new Link();
        DeviceManager desk = new DeviceManager(link.control);
        final MobileDeviceLocal mobile = new MobileDeviceLocal();
        mobile.onControlDeviceAvailable(new ControlDeviceProxy(link.mobile, mobile));
        // The raw track starts empty and belongs to this device id. Positions added to it later
        // drive the init walk.
        PositionTrack raw = new PositionTrack(new ArrayList<TimestampedPosition>(), ApplicationState.getDeviceId(), "raw");
        mobile.onLocalTrackAvailable(raw);
        await(MobileState.WAIT_FOR_INITIAL_POSITION_REQUEST, mobile::getState);
        final DeviceRegistration entry = desk.getDeviceEntries().get(0);

        // the user is to walk 3 m from (2,2) towards (2,12); the raw track walks along x
        assertTrue(entry.controlDevice.startInitWalk(new InitialAngleTest(new Vector2D(2, 2), new Vector2D(2, 12), 3)));
        await(MobileState.SENDING_INITIAL_POSITION, mobile::getState);
        // The first raw position at the origin is the start of the walk, and it moves the mobile
        // device into the ongoing walk.
        raw.addPosition(new TimestampedPosition(1, 0, 0, 0));
        await(MobileState.INIT_WALK_ONGOING, mobile::getState);
        for (int x = 1; x <= 3; x++) {
            // The raw positions reach x = 3 by timestamp 4, which matches the fixed walk distance
            // of 3 m along the raw x axis.
            raw.addPosition(new TimestampedPosition(1 + x, x, 0, 0));
        }
        await(ControlState.INITIALIZATION_COMPLETED, () -> entry.controlDevice.getState());
        await(MobileState.INITIALIZATION_COMPLETED, mobile::getState);
        raw.addPosition(new TimestampedPosition(5, 5, 0, 0));

        final PositionTrack shown = entry.controlDevice.getLocalTrack();
        await(3, shown::getPositionCount);
        // The walk is turned so that raw +x points from (2,2) towards (2,12) and is moved so that
        // the raw origin sits at (2,2). Raw x = 3 thus becomes (2, 5), and raw x = 5, added after
        // completion, becomes (2, 7). Index 0 is not checked.
        assertPosition(2, 5, shown.getPositions().get(1));
        assertPosition(2, 7, shown.getPositions().get(2));
        desk.shutdown();
    }

    private static void assertPosition(double x, double y, TimestampedPosition p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
    }
}
