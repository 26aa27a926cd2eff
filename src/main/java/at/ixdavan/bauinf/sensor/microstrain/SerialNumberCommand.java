/*
 * Requests the device serial number. execute sends CMD_GET_SERIAL, expects a RESPONSE_LENGTH
 * frame, and stores the 16-bit value after the id byte in serialNr.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.ByteUtils;
import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.InputStream;
import java.io.OutputStream;

public class SerialNumberCommand extends MicroStrainCommand {
	public static final int CMD_GET_SERIAL = 0xF1;
	
	public static final int RESPONSE_LENGTH = 5;
    
	public int serialNr;
	
	@Override
	public SensorCommand copy() {
		return newSerialNumberCommand();
	}
	
	public SerialNumberCommand newSerialNumberCommand() {
		return new SerialNumberCommand();
	}
	
	@Override
	public double getZ() {
		// This command carries no such value, so every call throws.
		throw new RuntimeException("GetSerialNr command cannot return time value");
	}
	
	@Override
	public void execute(OutputStream out, InputStream in) {
		// Starts as not running; running becomes true only after a response with a matching
		// checksum has arrived.
		setRunning(false);
		int[] response = receiveResponse(out, in, new int[] { CMD_GET_SERIAL }, RESPONSE_LENGTH, true);
		if(response != null) { //null if no valid response was received
			serialNr = ByteUtils.readUnsignedShort(response, 1);
			setRunning(true);
		}
	}
}
