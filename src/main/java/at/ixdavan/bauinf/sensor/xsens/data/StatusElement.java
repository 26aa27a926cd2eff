/*
 * Reads a raw int, keeps its low byte, and stores bits 0, 1 and 2 as three flags; getValues packs
 * them back into one number. For example, raw 0x0D sets flag1 and flag4 and yields 5. All other
 * bits are lost.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.sensor.xsens.command.MeasurementMessage;
import at.ixdavan.bauinf.utils.BufferReader;

public class StatusElement extends DataElement {

	public static final int FLAG_BIT_1 = 1;

	public static final int FLAG_BIT_2 = 1 << 1;

	public static final int FLAG_BIT_4 = 1 << 2;

	public boolean flag1, flag2, flag4;

	@Override
	public Type getType() {
		return Type.STATUS;
	}

	@Override
	public final void readFrom(final BufferReader bufferReader) {
		setFlags(bufferReader.readRawInt() & 0xFF);
	}

	@Override
	public final int getSize() {
		return 1;
	}

	@Override
	public final double[] getValues() {
		final int bit1 = this.flag1 ? FLAG_BIT_1 : 0;
		final int bit2 = this.flag2 ? FLAG_BIT_2 : 0;
		final int bit4 = this.flag4 ? FLAG_BIT_4 : 0;
		int status = bit1 + bit2;
		status = status + bit4;
		return new double[] { status };
	}

	@Override
	public final String getDescription() {
		return "STATUS";
	}

	@Override
	public final void copyFrom(final double[] values, final int offset) {
		// Rounds before masking, so 4.6 becomes 5, which sets flag1 and flag4.
		setFlags((int) Math.round(values[offset]));
	}

	public static final boolean extractStatusFlag(final MeasurementMessage msg) {
		// Reads from the message's flat array at statusOffset, not from an element, and tests only
		// the bit worth 4.
		int sixthOffset = msg.getConfig().statusOffset;
		return (((int) Math.round(msg.values[sixthOffset])) & FLAG_BIT_4) != 0;
	}

	private final void setFlags(final int status) {
		this.flag1 = (status & FLAG_BIT_1) != 0;
		this.flag2 = (status & FLAG_BIT_2) != 0;
		this.flag4 = (status & FLAG_BIT_4) != 0;
	}
}
