/*
 * Packet type with id 0x58 and an 80-byte payload. Its getters decode signed four-byte
 * little-endian values from data, which stays null until PacketSensor.execute accepts a frame.
 */
package at.ixdavan.bauinf.sensor.drm;

import at.ixdavan.bauinf.sensor.SensorCommand;

public class DrmPacket  extends PacketSensor {

    public static final int LENGTH = 80;

    public static final int PACKET_ID = 0x58;

    public static final int FLAGS = 1;
    
    public static final int OFFSET_Y = 57;  
    /**
     * X spans data[53..56] and Y spans data[57..60]; getZ reads data[1..4].
     */
    public static final int OFFSET_X = 53;

    @Override
    protected int getDataLength() {
        return LENGTH;
    }
    
    @Override
    protected int getPacketId() {
        return PACKET_ID;
    }
    
    @Override
    public SensorCommand copy() {
        return new DrmPacket();
    }

    @Override
    public double getZ() {
        return decodeLittleEndian(data, FLAGS);
    }

    public long getRawX() {
        return decodeLittleEndian(data, OFFSET_X);
    }
    
    public long getRawY() {
        return decodeLittleEndian(data, OFFSET_Y);
    }
}
