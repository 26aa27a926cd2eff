/*
 * Reads and writes unsigned 32-, 16- and 8-bit values big-endian, byte by byte, on a ByteBuffer,
 * widening each to a larger Java type so the unsigned range fits; each call moves the buffer's
 * position.
 */
package at.ixdavan.bauinf.utils;

import java.nio.ByteBuffer;

public class UnsignedBuffers
{
	public final static long readUnsignedInt(final ByteBuffer buffer)
	{
		// Each byte is masked with 0xff before shifting so its sign is not spread, e.g. bytes FF
		// FF FF FE read as 4294967294.
		return ((((long)((((int)buffer.get()) & 0xff) << 24 | (((int)buffer.get()) & 0xff) << 16 | (((int)buffer.get()) & 0xff) << 8 | (((int)buffer.get()) & 0xff))) & 0xffffffffl));
	}

	public final static void writeUnsignedInt(final ByteBuffer buffer, final long value)
	{
		// Only negative values are rejected; bits above the 32 written are dropped, so 4294967296
		// writes as four zero bytes.
		if(value < 0)
			throw new IllegalArgumentException("this is not an unsigned integer value: " + value);
		buffer.put((byte)((value & 0xff000000l) >> 24));
		buffer.put((byte)((value & 0xff0000l) >> 16));
		buffer.put((byte)((value & 0xff00l) >> 8));
		buffer.put((byte)(value & 0xffl));
	}

	public final static int readUnsignedShort(final ByteBuffer buffer)
	{
		return ((((int)buffer.get()) & 0xff) << 8 | (((int)buffer.get()) & 0xff));
	}

	public final static void writeUnsignedShort(final ByteBuffer buffer, final long value)
	{
		if(value < 0)
			throw new IllegalArgumentException("this is not an unsigned short value: " + value);
		buffer.put((byte)((value & 0xff00l) >> 8));
		buffer.put((byte)(value & 0xffl));
	}

	public final static short readUnsignedByte(final ByteBuffer buffer)
	{
		return (short)(((int)buffer.get()) & 0xff);
	}

	public final static void writeUnsignedByte(final ByteBuffer buffer, final short value)
	{
		if(value < 0)
			throw new IllegalArgumentException("this is not an unsigned byte value: " + value);
		buffer.put((byte)(value & 0xff));
	}
}
