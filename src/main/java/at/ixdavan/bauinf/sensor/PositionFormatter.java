/*
 * Passes commands through unchanged and formats them as the string of their getSentence(); format
 * accepts only NmeaReader commands and throws ClassCastException on others.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.sensor.nmea.NmeaReader;

public class PositionFormatter implements DataFormatter {
    @Override
    public SensorCommand convert(SensorCommand data) {
        return data;
    }

    @Override
    public String format(SensorCommand commandWithList) {
        NmeaReader dataList = (NmeaReader) commandWithList;
        String res = dataList.getSentence().toString();
        return res;
    }
}
