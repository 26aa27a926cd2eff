/*
 * Reads values one after another from an int array, starting at a given offset and moving a cursor
 * forward by each value's width; ByteUtils decodes values that span several elements. Calling
 * reset points the reader at a new buffer and start, so one reader can be reused.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.sensor.ByteUtils;

public class BufferReader {

    private int[] buffer;
    private int start;
    private int position;

    public BufferReader(int[] buffer, int start) {
        this.reset(buffer, start);
    }

    public void reset(int[] buffer, int start) {
        this.buffer = buffer;
        this.start = start;
        this.position = start;
    }

    public int remaining() {
        // Returns how far the cursor has moved past start. For example, it is 6 after one readInt
        // and one readShort.
        return this.position - this.start;
    }

    public float readFloat() {
        float value = ByteUtils.readFloat(this.buffer, this.position);
        this.position += 4;
        return value;
    }

    public int readInt() {
        int value = ByteUtils.readInt(this.buffer, this.position);
        this.position += 4;
        return value;
    }

    public long readLong() {
        long value = ByteUtils.readUnsignedInt32(this.buffer, this.position);
        this.position += 4;
        return value;
    }

    public short readShort(){
        short value = ByteUtils.readShort(this.buffer, this.position);
        this.position += 2;
        return value;
    }

    public int readUnsignedShort() {
        int value = ByteUtils.readUnsignedShort(this.buffer, this.position);
        this.position += 2;
        return value;
    }

    public int readRawInt() {
        // Takes a single element as it is and advances by one.
        return this.buffer[this.position++];
    }
}
