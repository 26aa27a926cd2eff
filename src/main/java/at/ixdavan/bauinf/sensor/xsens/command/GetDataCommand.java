/*
 * Sends a request frame with message id 0x30 and an empty payload. execute ignores the input
 * stream, so it reads no reply. getZ returns NaN because a request carries no measured value.
 */
package at.ixdavan.bauinf.sensor.xsens.command;

import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.InputStream;
import java.io.OutputStream;

public class GetDataCommand extends XsensMessage {
    private static final int MESSAGE_ID = 0x30;

    @Override
    public void execute(final OutputStream os, final InputStream is) {
        // An empty payload gives a five-byte frame with length byte 0.
        super.send(os, new int[0]);
    }

    @Override
    protected int getMessageId() {
        return MESSAGE_ID;
    }

    @Override
    public SensorCommand copy() {
        return new GetDataCommand();
    }

    @Override
    public double getZ() {
        return Double.NaN;
    }
}
