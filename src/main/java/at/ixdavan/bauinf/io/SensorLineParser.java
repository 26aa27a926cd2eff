/*
 * Turns one logged NMEA line into a PlayEntry for the player. find skips "#" lines, builds a
 * sentence through NmeaReader and treats a line containing "/" as a chain of GSV parts. It then
 * drops sentences that fail a per-type validity check and hands the rest to toEntry. currentTime
 * carries the time of the last GGA, RMC or GLL sentence, so GSA and GSV entries take the time of
 * the fix before them. The order of find calls on one instance therefore matters.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.DataConsumer;
import at.ixdavan.bauinf.player.EntryResolver;
import at.ixdavan.bauinf.player.PlayEntry;
import at.ixdavan.bauinf.sensor.nmea.GgaSentence;
import at.ixdavan.bauinf.sensor.nmea.GllSentence;
import at.ixdavan.bauinf.sensor.nmea.GsaSentence;
import at.ixdavan.bauinf.sensor.nmea.GsvSentence;
import at.ixdavan.bauinf.sensor.nmea.NmeaReader;
import at.ixdavan.bauinf.sensor.nmea.NmeaSentence;
import at.ixdavan.bauinf.sensor.nmea.RmcSentence;

import org.apache.log4j.Logger;

public class SensorLineParser implements EntryResolver {

    private static final Logger log = Logger.getLogger(SensorLineParser.class);
    private final DataConsumer parserFactory;
    private boolean strict;

    /**
     * This stays 0 until the first GGA, RMC or GLL sentence arrives, so entries before that get
     * time 0.
     */
    private double currentTime = 0;

    public SensorLineParser(DataConsumer parserFactory, boolean strict) {
        this.parserFactory = parserFactory;
        this.strict = strict;
    }

    @Override
    public PlayEntry find(String line) {
        PlayEntry entry = null;

        // The line must not be empty, because charAt(0) throws StringIndexOutOfBoundsException on
        // "".
        if (line.charAt(0) != '#') {
            NmeaSentence sentence;
            if (line.indexOf("/") == -1)
                sentence = NmeaReader.createSentence(
                        NmeaReader.splitFields(line), line, strict);
            else
                sentence = createChain(line);

            if (sentence != null && isValid(sentence))
                entry = toEntry(sentence);
        }
        return entry;
    }

    private boolean isValid(NmeaSentence sentence) {

        // Sentence types not listed below are always accepted.
        boolean valid = true;

        if (sentence instanceof GllSentence) {
            valid = ((GllSentence) sentence).status.equals("A");
        } else if (sentence instanceof GsaSentence) {
            // A NaN first satellite id marks a GSA sentence that lists no satellites, and a GSV
            // reporting zero satellites is likewise dropped.
            valid = !Double.isNaN(((GsaSentence) sentence).satelliteId1);
        } else if (sentence instanceof GsvSentence) {
            valid = ((GsvSentence) sentence).getTotalSatellites() != 0;
        } else if (sentence instanceof RmcSentence) {
            valid = ((RmcSentence) sentence).status.equals("A");
        } else if (sentence instanceof GgaSentence) {
            valid = !Double.isNaN(((GgaSentence) sentence).longitude)
                    && !Double.isNaN(((GgaSentence) sentence).latitude);
        }
        return valid;
    }

    private PlayEntry toEntry(NmeaSentence sentence) {
        if (sentence instanceof GgaSentence)
            currentTime = ((GgaSentence) sentence).time;
        else if (sentence instanceof RmcSentence)
            currentTime = ((RmcSentence) sentence).time;
        else if (sentence instanceof GllSentence)
            currentTime = ((GllSentence) sentence).time;

        // The entry's time comes from currentTime, which was just updated for fix sentences or
        // left at the previous fix otherwise.
        long timeMillis = toMillis(currentTime);
        // Each entry gets its own NmeaReader holding just this sentence.
        NmeaReader reader = new NmeaReader();
        reader.setSentence(sentence);
        return new PlayEntry(timeMillis, reader, parserFactory);
    }

    private GsvSentence createChain(String line) {
        String[] fields = line.split("/");
        // The first segment must parse to a GsvSentence, otherwise the cast throws
        // ClassCastException. Each later segment is appended to it together with the whole raw
        // line.
        GsvSentence sentence = (GsvSentence) NmeaReader.createSentence(NmeaReader.splitFields(fields[0]), line, strict);
        if (sentence != null)
            for (int i = 1; i < fields.length; i++)
                sentence.appendSentence(NmeaReader.splitFields(fields[i]), line);

        return sentence;
    }

    private long toMillis(double time) {
        // Takes hhmmss.sss apart digit-wise into milliseconds since midnight, with no date. For
        // example, 123456.5 gives 56 s, 34 min, 12 h and 500 ms, which is 45296500.
        int seconds = (int) (Math.floor(time) % 100);
        int minutes = ((int) (Math.floor(time) - seconds) / 100) % 100;
        int hours = ((((int) (Math.floor(time) - seconds)) / 100) - minutes) / 100 % 100;
        int millisInSeconds = (int) ((time - Math.floor(time)) * 1000);

        return hours * 3600 * 1000 + (millisInSeconds + 1000 * seconds + minutes * 60 * 1000);
    }
}
