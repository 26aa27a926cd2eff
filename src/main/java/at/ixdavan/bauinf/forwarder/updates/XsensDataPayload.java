/*
 * Sends one Xsens MeasurementMessage as a type mask, a value count and that many doubles. The
 * constructor refuses data whose getRunning is false. Both construction and decoding derive
 * bufferSize from the configuration's totalSize, so getPayloadLength knows the byte count before
 * writing. Matching and hashing look only at the measured values.
 */
package at.ixdavan.bauinf.forwarder.updates;

import at.ixdavan.bauinf.sensor.xsens.DataConfiguration;
import at.ixdavan.bauinf.sensor.xsens.command.MeasurementMessage;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class XsensDataPayload extends DataUpdate {

	/**
	 * Two four-byte ints, 8 bytes: the type mask and the value count.
	 */
	private static final int HEADER_SIZE2 = 2 * Integer.SIZE / Byte.SIZE;
	private static final Logger logger = Logger.getLogger(XsensDataPayload.class);

	private int bufferSize = -1;
	private MeasurementMessage data;

	public XsensDataPayload() {
	}

	public XsensDataPayload(final MeasurementMessage data) {
		super(ApplicationState.getDeviceId());
		if (!data.getRunning()) {
			throw new RuntimeException("Cannot transmit invalid data over network!");
		}

		this.data = data;
		bufferSize = sizeFor(data.getConfig().totalSize);

	}

	/**
	 * For example, a totalSize of 10 gives 10 × 8 + 8 = 88 bytes.
	 */
	private int sizeFor(final int totalSize) {
		return totalSize * (Double.SIZE / Byte.SIZE) + HEADER_SIZE2;
	}

	@Override
	public int getPayloadLength() {
		// A default-constructed payload that has not been read yet still has bufferSize -1. It
		// logs a warning and returns a fallback length.
		if (bufferSize <= 0) {
			logger.warn("buffer size not initialized when asked");
			return HEADER_SIZE2 + DataConfiguration.defaultSize;
		}
		return bufferSize;
	}

	@Override
	public void readPayload(final ByteBuffer buf) {
		final int dataType = buf.getInt();
		final int dataLength = buf.getInt();

		// The count read from the wire, not the configuration, decides how many doubles are
		// consumed.
		double[] data = new double[dataLength];

		for (int i = 0; i < data.length; ++i) {
			data[i] = buf.getDouble();
		}

		DataConfiguration conf = new DataConfiguration(dataType);
		// bufferSize follows the configuration rebuilt from the type mask, not the dataLength just
		// read.
		bufferSize = sizeFor(conf.totalSize);
		this.data = new MeasurementMessage(conf);
		this.data.values = data;
		this.data.setFlagged(true);
	}

	@Override
	public ByteBuffer writePayload(final ByteBuffer buf) {
		buf.putInt(data.getConfig().typeMask);
		// The count written is the actual array length, which readPayload uses to size its array.
		buf.putInt(data.values.length);
		for (int i = 0; i < data.values.length; ++i) {
			buf.putDouble(data.values[i]);
		}
		return buf;
	}

	public MeasurementMessage getData() {
		return data;
	}

	@Override
	protected boolean matches(final DataUpdate other) {
		// Only the value arrays are compared, element by element. The type mask and the device id
		// are ignored.
		return other instanceof XsensDataPayload ? Arrays.equals(data.values, ((XsensDataPayload) other).data.values) : false;
	}

	@Override
	protected int contentHash() {
		return Arrays.hashCode(data.values);
	}
}
