/*
 * Reads one binary position frame and decodes it into seven values: time of week in seconds,
 * longitude and latitude in degrees, and ellipsoid height, sea-level height, horizontal accuracy
 * and vertical accuracy, these four scaled by 1e-3. A frame is accepted only when its checksum
 * matches and the horizontal accuracy is at most 100, and parse reports the outcome through
 * ParseFlag. create and fromValues rebuild a sample from a stored seven-value array; getX gives
 * latitude, getY longitude and getZ the time of week.
 */
package at.ixdavan.bauinf.sensor.ublox;

import at.ixdavan.bauinf.sensor.CoordinateSource;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorFactory;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

public class NavPosLLHCmd extends SensorCommand implements CoordinateSource, SensorFactory {

    /**
     * Compared after the 1e-3 scale: a raw accuracy of 150000 gives 150.0 and is rejected, while
     * exactly 100 still passes.
     */
    public static final int MAX_HORIZONTAL_ACCURACY = 100;
    public static final double DEGREE_SCALE = 1e-07;
    public static final double MILLIMETER_SCALE = 1e-03;

    public static final int FIELD_TOW = 0;
    public static final int FIELD_LON = 1;
    public static final int FIELD_LAT = 2;
    public static final int FIELD_HEIGHT = 3;
    public static final int FIELD_HEIGHT_MSL = 4;
    public static final int FIELD_H_ACCURACY = 5;
    public static final int FIELD_V_ACCURACY = 6;

    private static final int CLASS_NAV = 0x01;
    private static final int ID_POSLLH = 0x02;
    private static final int PAYLOAD_LENGTH = 0x1C;
    private static final int CHECKSUM_LENGTH = 0x02;
    private static final int VALUE_COUNT = 7;
    private static final Logger LOG = Logger.getLogger(NavPosLLHCmd.class);
    private static final int[] SYNC_BYTES = {
            0xB5, 0x62
    };
    private static final int[] LENGTH_BYTES = {
            0x1C, 0x00
    };
    private static final int[] HEADER = {
            SYNC_BYTES[0], SYNC_BYTES[1], CLASS_NAV, ID_POSLLH, LENGTH_BYTES[0], LENGTH_BYTES[1]
    };
    /**
     * Six header bytes, 28 payload bytes and two checksum bytes make a 36-byte frame, with the
     * payload starting at offset 6.
     */
    private static final int FRAME_LENGTH = HEADER.length + PAYLOAD_LENGTH + CHECKSUM_LENGTH;
    private static final int PAYLOAD_OFFSET = HEADER.length;

    /**
     * Reset to OK whenever a valid frame is parsed.
     */
    private ParseFlag parseFlag = ParseFlag.OK;
    /**
     * Stays null until a frame is accepted or fromValues fills it, so getX, getY, getZ and
     * asPosition throw NullPointerException before that.
     */
    private double[] values = null;

    @Override
    public SensorCommand create(final double[] values) {
        return fromValues(values);
    }

    @Override
    public SensorCommand copy() {
        return new NavPosLLHCmd();
    }

    @Override
    public double getZ() {
        return values[0];
    }

    /**
     * If readFrame finds no frame, the flag still holds the result of the previous call.
     */
    public ParseFlag parse(final OutputStream os, final InputStream is) {
        execute(os, is);
        return parseFlag;
    }

    @Override
    public void execute(final OutputStream os, final InputStream is) {
        setRunning(false);
        final int[] msg = super.readFrame(is, HEADER, FRAME_LENGTH);
        if (msg != null) {
            final double[] values = new double[VALUE_COUNT];
            // Holds the 28 payload bytes plus the two checksum bytes, copied from msg[6] through
            // msg[35].
            final ByteBuffer buf = ByteBuffer.allocate(PAYLOAD_LENGTH + 2);
            for (int i = 0; i < buf.capacity(); i++) {
                buf.put((byte) msg[PAYLOAD_OFFSET + i]);
            }
            buf.flip();
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // The mask reads the field as unsigned 32-bit milliseconds, so 0xFFFFFFFF gives
            // 4294967.295 s rather than a negative time.
            values[FIELD_TOW] = ((double) (buf.getInt() & 0xFFFFFFFFL)) / 1000;
            // Signed, in units of 1e-7 degrees: 163456789 gives 16.3456789.
            values[FIELD_LON] = ((double) buf.getInt()) * DEGREE_SCALE;
            values[FIELD_LAT] = ((double) buf.getInt()) * DEGREE_SCALE;
            values[FIELD_HEIGHT] = ((double) buf.getInt()) * MILLIMETER_SCALE;
            values[FIELD_HEIGHT_MSL] = ((double) buf.getInt()) * MILLIMETER_SCALE;
            values[FIELD_H_ACCURACY] = ((double) (buf.getInt() & 0xFFFFFFFFL)) * MILLIMETER_SCALE;
            values[FIELD_V_ACCURACY] = ((double) (buf.getInt() & 0xFFFFFFFFL)) * MILLIMETER_SCALE;
            final int ck_a = buf.get() & 0xFF;
            final int ck_b = buf.get() & 0xFF;
            assert !buf.hasRemaining();
            // 32 bytes are summed: class, id, the two length bytes and the payload, without the
            // sync bytes or the checksum.
            final int length = FRAME_LENGTH - SYNC_BYTES.length - CHECKSUM_LENGTH;
            if (verifyChecksum(msg, SYNC_BYTES.length, length, ck_a, ck_b)) {
                if (values[FIELD_H_ACCURACY] <= MAX_HORIZONTAL_ACCURACY) {
                    this.parseFlag = ParseFlag.OK;
                    this.values = values;
                    setRunning(true);
                } else {
                    // The rejected values are set only so asPosition can format them for the log,
                    // and are cleared afterwards; with debug logging on, values is null after
                    // this, otherwise the last accepted values remain.
                    this.parseFlag = ParseFlag.LOW_HORIZONTAL_ACCURACY;
                    if (LOG.isDebugEnabled()) {
                        this.values = values;
                        LOG.debug("invalidate sample, hAcc too high: " + values[FIELD_H_ACCURACY] + " " + asPosition().toLatLonString());
                        this.values = null;
                    }
                }
            } else {
                this.parseFlag = ParseFlag.CHECKSUM_ERROR;
                if (LOG.isDebugEnabled()) {
                    String msgtext = "invalid checksum 0x" + Integer.toHexString(ck_a) + " 0x" + Integer.toHexString(ck_b);
                    msgtext += " data (" + length + " bytes): ";
                    for (int i = SYNC_BYTES.length; i < SYNC_BYTES.length + length; i++) {
                        final String hByte = Integer.toHexString(msg[i]);
                        // Pads single-digit hex so each byte prints as two digits.
                        if (hByte.length() == 1) {
                            msgtext += "0";
                        }
                        msgtext += hByte + " ";
                    }
                    LOG.debug(msgtext);
                }
            }
        }
    }

    public NavPosLLHCmd fromValues(final double[] values) {
        final NavPosLLHCmd cmd;
        // Any length other than 7 yields null; the input is copied, so the caller may reuse its
        // array.
        if (values.length == VALUE_COUNT) {
            cmd = new NavPosLLHCmd();
            cmd.values = new double[VALUE_COUNT];
            System.arraycopy(values, 0, cmd.values, 0, VALUE_COUNT);
            cmd.setRunning(true);
        } else {
            cmd = null;
        }
        return cmd;
    }

    public static final double[] valuesOf(final NavPosLLHCmd cmd) {
        // Hands out the sample's own array, so writes to it change the sample.
        return cmd.values;
    }

    private boolean verifyChecksum(final int[] msg, final int offset, final int length, final int ck_a,
                                   final int ck_b) {
        boolean valid = false;
        int CK_B = 0x00, CK_A = 0x00;
        for (int i = 0; i < length; i++) {
            // Two running 8-bit sums: for bytes 0x01 and 0x02, CK_A goes 1 then 3 and CK_B goes 1
            // then 4.
            CK_A = (CK_A + msg[offset + i]) & 0xFF;
            CK_B = (CK_B + CK_A) & 0xFF;
        }
        if (CK_A == ck_a && CK_B == ck_b) {
            valid = true;
        }
        return valid;
    }

    public double getHorizontalAccuracy() {
        return values[FIELD_H_ACCURACY];
    }

    @Override
    public double getX() {
        // Latitude is X and longitude is Y, the order UtmCoordinate takes here and in asPosition.
        return values[FIELD_LAT];
    }

    @Override
    public double getY() {
        return values[FIELD_LON];
    }

    public UtmCoordinate asPosition() {
        return new UtmCoordinate(values[FIELD_LAT], values[FIELD_LON], values[FIELD_HEIGHT_MSL]);
    }

    public static enum ParseFlag {
        OK,
        CHECKSUM_ERROR,
        LOW_HORIZONTAL_ACCURACY;
    }

}
