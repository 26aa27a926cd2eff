/*
 * Base for commands that exchange checksummed frames with the device. receiveResponse either sends
 * the command and reads the reply, or only reads a frame starting with the given id byte. Any
 * frame whose checksum fails is discarded, and the command is marked not running.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.ByteUtils;
import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class MicroStrainCommand extends SensorCommand {
	public static final int MAX_UINT16 = 65535;
	
	public static final double SCALE_FACTOR = 0.0065536;
	
	public static final int MAX_UINT16_MASK = 0xFFFF;
	
	public static final double TIME_SCALE = 429.49017599999996;
	
	public static final long TIMEOUT_MS = 20;
	
	private static final Logger logger = Logger.getLogger(MicroStrainCommand.class);
	
	protected int[] receiveResponse(OutputStream out, InputStream in, int[] idBytes, int length, boolean sendCmd) {
		int[] result = null;
		if(sendCmd) {
			result = super.sendCommand(out, in, idBytes, length);
		} else {
			result = super.readFrame(in, new int[] { idBytes[0] }, length);
		} 
		
		if(result != null && !verifyChecksum(result)) {
			result = null;
			setRunning(false);
			logger.info("checksum not matched");
		}
		return result;
	}
	
	/**
	 * Adds the first byte to each 16-bit word from index 1 up to the final two entries, and
	 * compares the low 16 bits with the trailing word. For a 5-entry frame, the sum is data[0]
	 * plus the word at 1..2, checked against the word at 3..4.
	 */
	private final boolean verifyChecksum(int[] data) {
		boolean result = true;
		int computed = data[0] & 0xFF;
        for (int i = 1; i < data.length - 2; i += 2) {
        	computed += ByteUtils.readUnsignedShort(data, i);
        }
        
        int checksum = ByteUtils.readUnsignedShort(data, data.length - 2);
        result = checksum == (MAX_UINT16_MASK & computed);
        return result;
	}	
}
