/*
 * Defines the common shape of one decoded sensor data block: a type tag, binary decoding from a
 * reader, and a flat double view. That view comes with a matching tab-separated header, so a block
 * can be written out and restored from an array at an offset. The Type enum ties each tag to the
 * class that implements it.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.BufferReader;

public abstract class DataElement {

    public String getSimpleName() {
        String name = this.getClass().getName();
        // Keeps the text after the last dot, e.g. at.ixdavan.bauinf.sensor.yei.data.GPS gives GPS;
        // with no dot, lastIndexOf returns -1 and the whole name is kept.
        return name.substring(name.lastIndexOf(".") + 1);
    }

    public abstract Type getType();

    public abstract void readFrom(BufferReader reader);

    public abstract void setValues(double[] values, int offset);

    public abstract int getSize();

    public abstract double[] getValues();

    public abstract String getHeader();

    public enum Type {
        SAMPLE_COUNT(SampleCount.class),
        ACC_GYRO_MAG(AccGyroMag.class),
        QUATERNION(Quaternion.class),
        STATUS(Status.class),
        GPS(GPS.class),
        POSITION(Position.class),
        TEMPERATURE(Temperature.class),
        VELOCITY(Velocity.class),
        PRESSURE(Pressure.class);

        private final Class<? extends DataElement> elementClass;

        Type(Class<? extends DataElement> elementClass) {
            this.elementClass = elementClass;
        }

        public Class<? extends DataElement> getElementClass() {
            return elementClass;
        }
    }

}
