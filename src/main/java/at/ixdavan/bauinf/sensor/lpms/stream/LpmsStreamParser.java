package at.ixdavan.bauinf.sensor.lpms.stream;

import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Reads framed binary messages: a 7-byte prefix starting with 0x3A, then payload plus 4 checksum
 * bytes.
 */
public abstract class LpmsStreamParser extends SensorCommand {

	public static final float FLOAT_MAX = Float.MAX_VALUE;
	public static final int LENGTH_OFFSET = 5;
	public static final int PREFIX_SIZE = LENGTH_OFFSET + 2;
	/** Header start byte. */
	public static final int START_BYTE = 0x3A;

	private static final int CHECKSUM_SIZE = 4;
	private static final int HEADER_READ_SIZE = PREFIX_SIZE;

	private static final Logger logger = Logger.getLogger(LpmsStreamParser.class);

	/** Payload length taken from the last header read. */
	private static int payloadLength;
	/** Expected communication command type. */
	private final int expectedType = 0x01;
	/** Expected communication protocol version. */
	private final int expectedVersion = 0x01;
	/** Expected size of the command header in bytes. */
	private final int expectedHeaderSize = 9;
	/** Byte position (absolute offset) of the checksum value. */
	private final int checksumOffset = HEADER_READ_SIZE - 4;
	/** Incoming binary message buffer. */
	protected byte[] buffer = null;

	/**
	 * Waits until the buffer is filled with a new message.
	 */
	protected final boolean readMessage(InputStream input) {
		// Running stays false unless a complete message with a matching checksum was read; callers
		// use this as the success flag.
		setRunning(false);
		buffer = readHeader(input);
		if (buffer != null) {
			buffer = readPayload(input, buffer, payloadLength + CHECKSUM_SIZE);
			if (buffer == null || !verifyChecksum(buffer)) {
				buffer = null;
				if (logger.isDebugEnabled())
					logger.debug("could not complete message successfully");
			}
			else
				setRunning(true);
		}
		else if (logger.isDebugEnabled())
			logger.error("read header returned null");
		return getRunning();
	}

	private final byte[] readHeader(InputStream input) {
		byte[] header = null;
		byte[] headerBuffer = new byte[] { START_BYTE };
		// Scans for the start byte and then the remainder of the 7-byte prefix; type is read at
		// offset 1, header size at 3 and payload length at 5, all little-endian.
		headerBuffer = scanForStartByte(input, headerBuffer, HEADER_READ_SIZE);
		if (headerBuffer != null) {
			int msgType = readUnsignedShort(1, headerBuffer);
			if (msgType == expectedType) {
				int headerSize = readUnsignedShort(3, headerBuffer);
				if (headerSize == expectedHeaderSize) {
					payloadLength = readUnsignedShort(5, headerBuffer);
					header = headerBuffer;
				}
			}
		}
		return header;
	}

	/**
	 * Read message payload from the input stream.
	 */
	private static final byte[] readPayload(InputStream input, byte[] buffer, int payloadLength) {
		byte[] payload = null;
		if (buffer != null) {
			// append payload bytes to existing header fragment
			payload = new byte[buffer.length + payloadLength];
			System.arraycopy(buffer, 0, payload, 0, buffer.length);
			try {
				int read = readBytes(input, payload, buffer.length, payloadLength);
				if (read != payloadLength)
					payload = null;
			}
			catch (IOException ex) {
				logger.error("could not execute commmand", ex);
				payload = null;
			}
		}
		return payload;
	}

	/**
	 * Sums all bytes after the start byte up to the checksum and compares with the little-endian
	 * 16-bit value at the checksum position.
	 */
	private static final boolean verifyChecksum(byte[] buffer) {
		boolean valid = true;
		int checkSum = 0;
		for (int i = 1; i < buffer.length - CHECKSUM_SIZE; ++i) {
			checkSum += (buffer[i] & 0xFF);
		}
		int checksumIdx = buffer.length - CHECKSUM_SIZE;
		if (checkSum != readUnsignedShort(checksumIdx, buffer))
			valid = false;
		return valid;
	}

	/**
	 * Reads a little-endian unsigned 16-bit value, e.g. bytes 0x09 0x00 give 9.
	 */
	protected static int readUnsignedShort(int pos, byte[] buffer) {
		byte[] b = new byte[2];
		for (int i = 0; i < 2; ++i) {
			b[1 - i] = buffer[i + pos];
		}
		return ByteBuffer.wrap(b).getShort(0) & 0xffff;
	}

	/**
	 * Converts the given byte array to an IEEE 754 single precision float.
	 * 
	 * @param pos
	 *            index position in byte array
	 */
	protected static float readFloat(int pos, byte[] buffer) {
		// Reverses the four bytes so the little-endian float can be decoded as a big-endian int.
		byte[] b = new byte[4];
		for (int i = 0; i < 4; ++i) {
			b[3 - i] = buffer[i + pos];
		}
		return Float.intBitsToFloat(ByteBuffer.wrap(b).getInt(0));
	}

	protected final byte[] scanForStartByte(InputStream input, byte[] headerBuffer, int size) {
		byte[] header = new byte[size];
		try {
			int index = 0;
			int value;
			while ((value = input.read()) >= 0) {
				if (index < headerBuffer.length && value != headerBuffer[index]) {
					logger.debug("byte read was not correct start byte");
					// dismiss this value as it does not match the header defintion
					index = 0;
				}
				else {
					header[index] = (byte) value;
					++index;
				}
				// If the rest of the prefix cannot be read completely, scanning restarts with the
				// next byte from the stream.
				if (index >= headerBuffer.length) {
					// read remaining header (up to constant size given as parameter)
					int remainingBytes = size - headerBuffer.length;
					int read = readBytes(input, header, index, remainingBytes);
					if (read != remainingBytes) {
						index = 0;
					}
					else
						break;
				}
			}
		}
		catch (IOException ex) {
			logger.error("could not execute command", ex);
			header = null;
			setRunning(false);
		}
		return header;
	}

	/**
	 * Returns 0 without reading when no bytes are available at call time; otherwise reads until
	 * count bytes or end of stream.
	 */
	protected static final int readBytes(InputStream input, byte[] buffer, int position, int count) throws IOException {
		int read = 0;
		if (input.available() > 0) {
			int value;
			while (read < count && (value = input.read()) >= 0) {
				buffer[position + read] = (byte) value;
				++read;
			}
			if (read < count)
				logger.warn("could only read " + read + " bytes instead of " + count + " from stream");
		}
		return read;
	}

}
