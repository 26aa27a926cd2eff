/*
 * Turns a measurement frame with message id 0x32 into one flat array of doubles, and builds new
 * messages from such arrays. execute first reads and checks a frame through readMessage. It then
 * points the reader at the payload, lets each configured element read its part in
 * settings.elements order, and gathers the results in orderedElements order. The DataElement
 * objects belong to the configuration, so every message built on it shares them, and each read or
 * withValues overwrites them. The values array holds the gathered copy.
 */
package at.ixdavan.bauinf.sensor.xsens.command;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorFactory;
import at.ixdavan.bauinf.sensor.xsens.DataConfiguration;
import at.ixdavan.bauinf.sensor.xsens.data.DataElement;
import at.ixdavan.bauinf.utils.BufferReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class MeasurementMessage extends XsensMessage implements SensorFactory {
    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    private boolean flagged = false;

    /**
     * Delegates to withValues, so this returns null when the array length differs from the
     * configuration's totalSize.
     */
    @Override
    public SensorCommand create(double[] values) {
        return withValues(values);
    }

    private static final int MESSAGE_ID = 0x32;

    /**
     * Stays null until execute reads a frame or withValues or setValues fills it.
     */
    public double[] values = null;
    private final DataConfiguration settings;
    private final BufferReader buffer;


    /**
     * copy() passes the same configuration and reader here, so copies share the reader's position.
     */
    private MeasurementMessage(final DataConfiguration settings, final BufferReader buffer) {
        this.settings = settings;
        this.buffer = buffer;
    }

    public MeasurementMessage(final DataConfiguration settings) {
        this(settings, new BufferReader(new int[0], 0));
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        // Joins the values with tabs, then drops the tab after the last value.
        for (int i = 0; i <  values.length; i++){
            s.append(values[i]);
            s.append('\t');
        }
        s.deleteCharAt(s.length()-1);
        return s.toString();
    }

    @Override
    public final void execute(final OutputStream os, final InputStream is) {

        if (readMessage(is)) {

            // Starts the reader after the 4- or 6-byte header that readHeader measured, so the
            // elements begin at the first payload byte.
            buffer.reset(frame, headerLength);

            // The elements read one after another from the same reader, so each must consume
            // exactly its own bytes.
            for (DataElement element : settings.elements){
                    element.readFrom(buffer);
            }

            // Output order follows orderedElements, which can differ from the read order above.
            values = collectValues(settings.orderedElements, settings.totalSize);
        }
    }




    @Override
    protected final int getMessageId() {
        return MESSAGE_ID;
    }

    @Override
    public final SensorCommand copy() {
        return new MeasurementMessage(settings, buffer);
    }

    @Override
    public final double getZ() {
        // Returns the entry at sampleCountOffset and throws if values is still null.
        return values[settings.sampleCountOffset];
    }

    public final boolean hasSampleCount() {
        return settings.positionOffset >= 0;
    }

    public final boolean hasVelocity() {
        return settings.velocityOffset >= 0;
    }

    public final boolean hasPosition() {
        return settings.gpsOffset >= 0;
    }

    public final boolean hasTemperature() {
        return settings.pressureOffset >= 0;
    }

    public final DataConfiguration getConfig() {
        return settings;
    }

    public static final double[] getValues(final MeasurementMessage msg) {
        return msg.values;
    }

    /**
     * Copies each element's getSize() values back to back. If the sizes add up to less than
     * totalSize, the array is shortened to their sum. For example, sizes 1 and 9 with totalSize 12
     * give an array of length 10.
     */
    private static final double[] collectValues(final List<? extends DataElement> elements, final int totalSize) {
        double[] alldata = new double[totalSize];
        int count = 0;
        int pos = 0;
        for (final DataElement elem : elements) {
            int len = elem.getSize();
            System.arraycopy(elem.getValues(), 0, alldata, pos, len);
            pos += len;
            count += len;
        }
        if (count < alldata.length) {
            alldata = Arrays.copyOf(alldata, count);
        }
        return alldata;
    }

    public MeasurementMessage withValues(double[] values) {
        MeasurementMessage result = new MeasurementMessage(this.settings);
        // Any other length returns null and leaves the shared elements untouched.
        if (this.settings.totalSize == values.length) {
            int index = 0;
            for (DataElement o : this.settings.orderedElements) {
                // copy values
                int size = o.getSize();
                // An element of size zero takes nothing from the array and does not move the
                // index.
                if (size > 0) {
                    o.copyFrom(values, index);
                    index += size;
                }
            }
            result.values = collectValues(this.settings.orderedElements, this.settings.totalSize);
        } else
            result = null;
        return result;
    }

    /**
     * Stores the given array as is, without checking its length against the configuration.
     */
    public void setValues(double[] xsData) {
        this.values = xsData;

    }
}
