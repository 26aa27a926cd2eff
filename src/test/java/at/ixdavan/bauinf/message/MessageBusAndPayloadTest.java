/*
 * Checks two parts of message handling. A registry notifies its listeners only for messages it has
 * not already seen. Every payload type survives encoding to bytes and decoding with the merlin
 * packet codec. Duplicates are detected by value, with or without coordinates. Two payload types
 * come back from the codec as different classes, and a packet with a flipped bit decodes to null
 * instead of throwing.
 */
package at.ixdavan.bauinf.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.comm.merlin.PacketCodec;
import at.ixdavan.bauinf.network.payload.types.CalibratingPayload;
import at.ixdavan.bauinf.network.payload.types.ExtendedPositionPayload;
import at.ixdavan.bauinf.network.payload.types.InitialPositionCommandPayload;
import at.ixdavan.bauinf.network.payload.types.InitWalkStartPayload;
import at.ixdavan.bauinf.network.payload.types.NoDataPayload;
import at.ixdavan.bauinf.network.payload.types.Payload;
import at.ixdavan.bauinf.network.payload.types.ReferencePositionPayload;
import at.ixdavan.bauinf.network.payload.types.StartInitWalkPayload;
import at.ixdavan.bauinf.network.payload.types.TimestampedPositionPayload;
import at.ixdavan.bauinf.network.payload.types.UuidPayload;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class MessageBusAndPayloadTest {

    @Test
    public void registryDropsDuplicates() {
        MessageRegistry registry = new MessageRegistry();
        final List<Message> heard = new ArrayList<Message>();
        registry.addListener(new MessageListener() {
            @Override
            public void onMessage(Message message) {
                heard.add(message);
            }
        });
        UUID device = UUID.randomUUID();
        UtmCoordinate here = new UtmCoordinate(48.2, 16.37);
        // The later message is added first, so accepting the earlier one next shows that the
        // registry does not reject messages arriving out of time order.
        Message late = new Message(Message.MessageType.OBSERVATION, device, 2000, here, MessageObject.values()[0]);
        Message early = new Message(Message.MessageType.COMMAND, device, 1000, here, MessageObject.values()[0]);
        assertTrue(registry.addMessage(late));
        assertTrue(registry.addMessage(early));
        // This message has the same type, device and time as the first, and equal but separately
        // built coordinates. It must count as a duplicate by value: it is refused and its listener
        // is not called, which leaves two heard messages.
        assertFalse(registry.addMessage(new Message(Message.MessageType.OBSERVATION, device, 2000,
                new UtmCoordinate(48.2, 16.37), MessageObject.values()[0])));
        assertEquals(2, heard.size());
        assertEquals(2, registry.getMessages(true).size());
    }

    @Test
    public void payloadsSurviveThePacketCodec() {
        TimestampedPosition p = new TimestampedPosition(12.5, 1.25, -2.5, 3.0);
        Payload[] payloads = { new UuidPayload(UUID.randomUUID()), new NoDataPayload(), new TimestampedPositionPayload(p),
                new ExtendedPositionPayload(p), new ReferencePositionPayload(p), new StartInitWalkPayload(),
                new CalibratingPayload() };
        for (Payload sent : payloads) {
            Payload received = PacketCodec.decode(PacketCodec.toBytes(sent));
            // Every payload, including the two that decode as another class below, must compare
            // equal to the decoded one.
            assertEquals(sent, received);
        }
        // A StartInitWalkPayload is decoded as an InitWalkStartPayload, and a CalibratingPayload
        // as an InitialPositionCommandPayload.
        assertTrue(PacketCodec.decode(PacketCodec.toBytes(new StartInitWalkPayload())) instanceof InitWalkStartPayload);
        assertTrue(PacketCodec.decode(PacketCodec.toBytes(new CalibratingPayload())) instanceof InitialPositionCommandPayload);
        byte[] corrupt = PacketCodec.toBytes(new ExtendedPositionPayload(p));
        // Flipping the lowest bit of byte 4 must make decode return null rather than a payload
        // with altered content.
        corrupt[4] ^= 1;
        assertEquals(null, PacketCodec.decode(corrupt));
    }

    /** Messages without coordinates (the one-argument constructor leaves them unset) are compared, not crashed on. */
    @Test
    public void registryDropsDuplicatesWithoutCoordinates() {
        MessageRegistry registry = new MessageRegistry();
        UUID device = UUID.randomUUID();
        // The coordinates are null here, so the duplicate check must handle null coordinates on
        // both messages.
        assertTrue(registry.addMessage(new Message(Message.MessageType.COMMAND, device, 1000, null, MessageObject.TANK)));
        assertFalse(registry.addMessage(new Message(Message.MessageType.COMMAND, device, 1000, null, MessageObject.TANK)));
        assertEquals(1, registry.getMessages(false).size());
    }
}
