/*
 * Reads one framed packet from an input stream, checks it with an 8-bit additive checksum, and
 * decodes eleven 16-bit fields into converted doubles. execute drives this through readMessage.
 * readMessage calls readHeader, which sets headerLength and payloadLength, then appendBytes to
 * fetch the rest of the packet, then checksumValid. Only when all of these succeed does it set
 * running and fill a fresh data array. The MEMSENSE_DATA enum gives each value its raw packet
 * offset, its converter and, through its ordinal, its slot in data. withData and create build
 * commands from arrays that are already decoded.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.ByteUtils;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorFactory;
import at.ixdavan.bauinf.utils.BufferReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.sensor.memsense.units.AccelerationConverter;
import at.ixdavan.bauinf.sensor.memsense.units.MagneticConverter;
import at.ixdavan.bauinf.sensor.memsense.units.RadPerSecConverter;
import at.ixdavan.bauinf.sensor.memsense.units.TemperatureConverter;
import at.ixdavan.bauinf.sensor.memsense.units.TimeConverter;
import at.ixdavan.bauinf.sensor.memsense.units.UnitConverter;

public class MemSenseWirelessIMUCmd extends SensorCommand implements
        SensorFactory {
    public static final int BYTE_MASK = 0xFF;
    public static final int FIELD_WIDTH = 4;
    public static final int FIELD_STEP = 1;
    public static final double MICROTESLA_PER_BIT = .0000305180d;
    public static final int WORD_RANGE = 65536;
    public static final double RADIAN_FACTOR = 2.000027648d;

    private static final Logger log = Logger.getLogger(
            MemSenseWirelessIMUCmd.class);
    private static final BufferReader EMPTY_BUFFER = new BufferReader(
            new int[0], 0);
    private static final int TIME_INDEX = 7;
    private static final int ACCX_INDEX = 19;
    private static final int ACCY_INDEX = 21;
    private static final int ACCZ_INDEX = 23;
    private static final int GYROX_INDEX = 13;
    private static final int GYROY_INDEX = 15;
    private static final int GYROZ_INDEX = 17;
    private static final int MAGNX_INDEX = 25;
    private static final int MAGNY_INDEX = 27;
    private static final int MAGNZ_INDEX = 29;
    private static final int TEMP_INDEX = 31;
    private static int counter = 0;
    private static double[] sharedData =
            new double[MemSenseWirelessIMUCmd.MEMSENSE_DATA.count()];
    
    public double[] data = new double[MemSenseWirelessIMUCmd.MEMSENSE_DATA
            .count()];
    /**
     * Both fields are set by readHeader and read by readMessage right afterwards, so the header
     * must be read before the body.
     */
    private int payloadLength = -1;
    private int headerLength = -1;
    /**
     * Holds the last complete, checksum-valid packet, or null after a failed read.
     */
    private int[] rawPacket = null;
    /**
     * Scratch fields reused for each value inside execute. currentIndex holds the raw 16-bit value
     * and currentValue holds its converted form.
     */
    private int currentIndex = 0;
    private double currentValue = 0d;

    @Override
    public SensorCommand create(double[] json) {
        // Delegates to withData, so it returns null unless the array has exactly count() (11)
        // entries.
        return withData(json);
    }

    @Override
    public void execute(OutputStream out, InputStream in) {
        if (readMessage(in)) {
            // A new array is created on each successful read, so arrays handed out earlier through
            // data or getData keep their old values. After a failed read, data is left unchanged.
            data = new double[MemSenseWirelessIMUCmd.MEMSENSE_DATA
                    .count()];
            // Each value is read at its raw offset and stored at its ordinal slot. For example,
            // GYROX at raw 13 goes to data[4], while ACCX at raw 19 goes to data[1].
            for (MemSenseWirelessIMUCmd.MEMSENSE_DATA value : MemSenseWirelessIMUCmd.MEMSENSE_DATA
                    .values()) {
                // assemble any relevant 16bit data
                currentIndex = ByteUtils.readShort(rawPacket,
                        value.getRawPacketIndex());
                // convert data
                currentValue = value.getConverter()
                        .convert(currentIndex);
                // update array
                data[value.getDataIndex()] = currentValue;
            }
        }
    }

    @Override
    public SensorCommand copy() {
        // Returns a fresh command whose data is all zeros; this instance's values are not carried
        // over.
        return new MemSenseWirelessIMUCmd();
    }
    
    /**
     * Returns the time value of this command.
     */
    @Override
    public double getZ() {
        // TIME is the first enum constant, so this reads data[0]. It is 0.0 until execute succeeds
        // or withData fills the array.
        return data[MemSenseWirelessIMUCmd.MEMSENSE_DATA.TIME.getDataIndex()];
    } 

    /**
     * Read a complete message from the given InputStream into the
     * raw packet.
     *  
     * @param in
     *            InputStream
     * @return boolean
     */
    private boolean readMessage(InputStream in) {
        // Cleared first so that every failure path below returns false.
        setRunning(false);

        rawPacket = readHeader(in);

        if (rawPacket != null) {
            // The header already holds headerLength entries, so payloadLength counts the whole
            // packet. For example, a length of 34 with a header of 5 reads 29 more entries, and
            // the checksum sits in the last one.
            rawPacket = appendBytes(in, rawPacket,
                    payloadLength - headerLength);

            // A short read, an IOException or a checksum mismatch all discard the packet, and the
            // command stays not running.
            if (rawPacket == null || !checksumValid(rawPacket)) {
                rawPacket = null;

                if (log.isDebugEnabled()) {
                    log.debug("could not complete message" +
                        " successfully");
                }
            } else {
                setRunning(true);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.error("read header returned null");
            }
        }

        return getRunning();
    }

    /**
     * Read the given number of bytes into a copy of the given array
     * that is 'numBytes' bytes longer.
     * 
     * @return int[]
     * @param in
     *            InputStream
     * @param out
     *            int[]
     * @param numBytes
     *            int
     */
    private static final  int[] appendBytes(InputStream in, int[] out,
            int numBytes) {
        int[] newOut = null;

        if (out != null) {
            // Copies the existing entries to the front of a buffer that is numBytes longer; the
            // new bytes go after them.
            final int[] buffer = new int[out.length + numBytes];
            System.arraycopy(out, 0, buffer, 0, out.length);

            try {
                // The result is accepted only when readBytes reports exactly numBytes. A short
                // count or an IOException leaves newOut null.
                if (readBytes(in, buffer, out.length,
                        numBytes) == numBytes) {
                    newOut = buffer;
                }
            } catch (IOException ex) {
                log.error("could not execute commmand", ex);
            }
        }

        return newOut;
    }

    /**
     * Compare the given packet with given checksum.
     * 
     * @return boolean
     * @param packet
     *            int[]
     */
    private static final  boolean checksumValid(int[] packet) {
        boolean isValid = false;
        int sentChecksum = 0;

        sentChecksum = 0;

        // Sums every entry except the last one, which is the checksum sent with the packet.
        for (int i = 0; i < packet.length - 1; i++) {
            sentChecksum += packet[i];
        }

        // Only the low 8 bits of the sum are compared. For example, entries 200 and 100 sum to
        // 300, and 300 & 0xff is 44, so a final entry of 44 is valid.
        isValid = (sentChecksum & 0xff) == packet[packet.length - 1];

        return isValid;
    }

    private final int[] readHeader(InputStream in) {
        // These four 255 entries and a header length of 5 are handed to the inherited readFrame.
        int[] out = {
                255, 255, 255, 255
        };

        headerLength = 5;
        out = super.readFrame(in, out, headerLength);

        if (out == null) {
            out = null;
        } else {
            // The fifth header entry gives the total packet length that readMessage uses to size
            // the body read.
            payloadLength = out[4];
        }

        return out;
    }

    public static double[] getData(MemSenseWirelessIMUCmd cmd){
    	// Returns the command's current array itself, not a copy.
    	return cmd.data;
    }
    
    /**
     * Create a new MemSenseWirelessIMUCmd from the given data.
     * @param data the values to copy
     * @return the new command, or null if the length does not match
     */
    public MemSenseWirelessIMUCmd withData(double[] data) {
    	MemSenseWirelessIMUCmd cmd = new MemSenseWirelessIMUCmd();
    	
		/* check the length of the array */
		if ( MemSenseWirelessIMUCmd.MEMSENSE_DATA.count() != data.length )
		{
			cmd = null;
			
		} else
		{
			// Copies the values into the new command's own array, so later changes to the argument
			// do not reach it.
			System.arraycopy(data, 0, cmd.data, 0,	MemSenseWirelessIMUCmd.MEMSENSE_DATA.count());
		}
		
		return cmd; 
	}

    /**
     * The values of a MEMSENSE data packet with their raw packet index and
     * unit converter.
     * 
     *
     */
    public enum MEMSENSE_DATA {
        /**
         * Declaration order fixes each value's slot in data: TIME 0, ACCX to ACCZ 1 to 3, GYROX to
         * GYROZ 4 to 6, MAGNX to MAGNZ 7 to 9, TEMP 10. Reordering these constants changes the
         * data layout and the header line.
         */
        TIME(7, TimeConverter.getInstance()),

        //
        ACCX(19, AccelerationConverter.getInstance()),
        ACCY(21, AccelerationConverter.getInstance()),
        ACCZ(23, AccelerationConverter.getInstance()),
        // 
        GYROX(13, RadPerSecConverter.getInstance()),
        GYROY(15, RadPerSecConverter.getInstance()),
        GYROZ(17, RadPerSecConverter.getInstance()),
        // 
        MAGNX(25, MagneticConverter.getInstance()),
        MAGNY(27, MagneticConverter.getInstance()),
        MAGNZ(29, MagneticConverter.getInstance()),
        // 
        TEMP(31, TemperatureConverter.getInstance());

        /**
         * ordinal() is already set when field initializers run, so the data slot always equals the
         * declaration position.
         */
        private int dataArrIdx = ordinal();
        private int rawPacketIdx = -1;
        private UnitConverter rawToDataConverter = null;

        /**
         * Create a new MEMSENSE_DATA with given index and converter.
         * 
         * @param rawPacketIdx
         *            int
         * @param rawToDataConverter
         *            UnitConverter
         */
        private MEMSENSE_DATA(int rawPacketIdx, UnitConverter rawToDataConverter) {
            this.rawPacketIdx = rawPacketIdx;
            this.rawToDataConverter = rawToDataConverter;
        }

        /**
         * Return the dataindex.
         */
        public int getDataIndex() {
            return dataArrIdx;
        }

        /**
         * Return the rawpacketindex.
         */
        public int getRawPacketIndex() {
            return rawPacketIdx;
        }

        /**
         * Return the converter.
         */
        public UnitConverter getConverter() {
            return rawToDataConverter;
        }

        /**
         * Return the number of MEMSENSE_DATA entries.
         */
        public static int count() {
            // values() returns a new array on each call, and its length is always 11 here.
            return values().length;
        }

        /**
         * @return the tab separated header line with names and units
         */
        public static String getHeaderLine() {
            // Fills headers by data slot rather than by iteration order, so the header line
            // matches the layout of data.
            String[] headers = new String[count()];
            String line = "#";
            long idx;
            UnitConverter conv;

            for (MEMSENSE_DATA value : values()) {
                idx = value.getDataIndex();
                conv = value.getConverter();

                headers[(int) idx] = value.toString() + " " +
                        conv.getUnit();
            }

            for (String header : headers) {
                // Gives "#" followed by "NAME unit" entries, each ending in a tab, so the line
                // ends with a trailing tab.
                line += header + "\t";
            }

            return line;
        }
    }
}
