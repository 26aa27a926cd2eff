package at.ixdavan.bauinf.sensor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Base class for representing commands, to communicate with a sensor. 
 * 
 */
public abstract class SensorCommand {
    /** logger for this class */
    private static final Logger LOG = Logger.getLogger(SensorCommand.class);

    /** if true, {@link SensorAgent} should be running; set to false by commands that detect errors */
    private boolean running = false;


    /**
     * Send command bytes and check if expected response length was returned.
     * 
     * @param output     the writer used to send the command
     * @param input      the reader used to read the response
     * @param command    command bytes, sent to the sensor
     * @param length     the expected number of bytes returned from the sensor
     * @return           the read in bytes, or <code>null</code> if not all expected bytes were read or another error occured 
     */
    protected final int[] sendCommand(OutputStream output, InputStream input, int[] command, int length) {
        // Stays null unless exactly length bytes arrive, so a short reply returns null without
        // changing the running state.
        int[] result = null;

        int[] readBuffer = new int[length];
        try {
            // send command to sensor
            for (int i = 0; i < command.length; i++) {
                // Each int is passed to OutputStream.write, which sends only its low eight bits.
                output.write(command[i]);
            }
            // Flush before reading, so the sensor has the whole command before a reply is awaited.
            output.flush();


            // expect specific number of bytes in return
            int bytesRead = readBytes(input, readBuffer, 0, length);
            if (bytesRead != length) {
                LOG.error("could only read " + bytesRead + " instead of " + length + " bytes from sensor");
            } else {
                result = readBuffer;
            }
        } catch (IOException e) {
            // An IO failure also clears the running flag, so the agent stops, whereas a short read
            // only logs.
            LOG.error("could not execute command", e);
            setRunning(false);
            result = null;
        }

        return result;
    }


    /**
     * Read specific number of bytes (or fewer if expected length was not reached).
     * 
     * @param input         reader to get bytes from
     * @param dest          destination buffer for read bytes
     * @param off           offset for <code>dest</code>
     * @param byteCount     number of bytes to read from stream 
     * @return              actual number of bytes read
     * @throws IOException  if an error occurred during reading
     */
    protected final static int readBytes(InputStream input, int[] dest, int off, int byteCount) throws IOException {
        // Stops early only at end of stream (read returns -1), so the count can be below byteCount
        // and never above it.
        int bytesRead = 0;
        int byteValue;
        while (bytesRead < byteCount && (byteValue = input.read()) >= 0) {
            // dest must hold at least off + byteCount entries, otherwise this throws
            // ArrayIndexOutOfBoundsException.
            dest[off + bytesRead++] = byteValue;
        }

        if (bytesRead < byteCount) {
            LOG.warn("could only read " + bytesRead + " bytes instead of " + byteCount + " from stream");
        }

        return bytesRead;
    }


    /**
     * Read begin marker and following bytes from sensor.
     *  
     * @param input             stream to read bytes from
     * @param id                expected begin marker of sentence
     * @param sentenceLength    length of sentence, including begin marker
     * @return                  the sentence bytes, or <code>null</code> if an error occurred 
     */
    protected final int[] readFrame(InputStream input, int[] id, int sentenceLength) {
        // sentenceLength must be at least id.length, otherwise remainingBytes goes negative or the
        // marker overruns the buffer.
        int[] buffer = new int[sentenceLength];

        // the loop exits on error, at end of stream or if a valid sentence was read
        int idIndex = 0;
        int byteIndex = 0;
        try {
            while (true) {
                // Blocks until a byte arrives, so the agents interrupt this thread to stop it.
                int byteValue = input.read();

                if (byteValue < 0) {
                    // end of stream
                    break;
                } else if (idIndex < id.length && byteValue != id[idIndex]) {
                    // invalid byte
                    if (idIndex == 0) {
                        LOG.trace("scan for first start byte");
                    } else {
                        LOG.debug("byte read was not correct start byte for index " + idIndex);
                    }

                    // scan again for complete begin marker
                    idIndex = 0;
                    // On a mismatch the byte that broke the marker is rechecked as a new first
                    // marker byte.
                    byteIndex = 0;
                    if (byteValue == id[0]) {
                        buffer[byteIndex++] = byteValue;
                        ++idIndex;
                    }
                } else {
                    // received byte was correct or more valid bytes are required
                    
                    // copy byte to buffer
                    buffer[byteIndex++] = byteValue;
                    ++idIndex;

                    if (idIndex >= id.length) {
                        // For a 2-byte marker and a 10-byte sentence, 8 payload bytes are read
                        // straight after the marker.
                        int remainingBytes = sentenceLength - id.length;

                        int bytesRead = readBytes(input, buffer, byteIndex, remainingBytes);
                        if (bytesRead != remainingBytes) {
                            // not enough bytes could be read; check for valid start marker
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("restart search for header, bytesToRead=" + remainingBytes + " bytesRead=" + bytesRead);
                            }
                            
                            // On a short read the partly filled buffer is reused, and the next
                            // read returns -1 and ends the loop with idIndex 0.
                            idIndex = 0;
                            byteIndex = 0;
                        } else {
                            // enough bytes could be read; assume this is a valid message
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOG.error("could not execute command", e);
            setRunning(false);
            buffer = null;
        }
        
        // no byte of the begin marker was read before the loop ended
        if (idIndex == 0) {
            // Also catches end of stream during the scan, so null means no sentence was found and
            // a non-null buffer holds a full frame.
            buffer = null;
        }

        return buffer;
    }


    /**
     * If <code>false</code>, the {@link SensorAgent} should stop processing.
     * @return      the running state of this sensor command
     */
    public final boolean getRunning() {
        return running;
    }
    
    /**
     * Set running variable to specific value.
     * @param run       new running state
     */
    public final void setRunning(boolean run) {
        this.running = run;
    }


    /**
     * Execute this sensor command.
     * Used by {@link SensorAgent} to process a command on a {@link SensorSource}.
     * 
     * @param output    writer to write command to
     * @param input     reader to read sensor output from
     */
    public abstract void execute(OutputStream output, InputStream input);

    /**
     * Returns a copy of this {@link SensorCommand} that can be modified independently 
     * of the original instance.
     * 
     * @return          the copy of this command, never <code>null</code> 
     */
    public abstract SensorCommand copy();

    /**
     * @return the Z value of this command
     */
    public abstract double getZ();
}
