/*
 * Reads and writes position tracks, one position per line. openForReading parses a whole file into
 * play entries for a consumer, accepting either line form. createWriter opens a file to which
 * writePosition appends compact lines, which the reader accepts again. A writer is used from
 * several threads through synchronized writePosition and close.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.DataConsumer;
import at.ixdavan.bauinf.player.PlayEntry;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Track file of local positions, one position a line, timestamp in seconds:
 * written in the compact form <code>t;x;y;z</code>; the verbose form
 * <code>t=..., x=..., y=..., z=...</code> is read as well.
 */
public class PositionFile {
    private static final Logger LOG = Logger.getLogger(PositionFile.class);

    /**
     * Accepts an optional leading minus, digits, an optional fraction and an optional exponent, or
     * NaN; so "1.0E7" and "-2." match, while "+1" and ".5" do not.
     */
    private static final String NUMBER = "(-?\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?|NaN)";
    /** verbose line: "t=1.5, x=2.0, y=3.0, z=0.0" */
    public static final String verbosePattern = "t=" + NUMBER + ",\\s*x=" + NUMBER + ",\\s*y=" + NUMBER + ",\\s*z=" + NUMBER;
    /** compact line: "1.5;2.0;3.0;0.0" */
    public static final String compactPattern = NUMBER + ";" + NUMBER + ";" + NUMBER + ";" + NUMBER;

    private Writer writer;
    private final List<PlayEntry> positions = new ArrayList<PlayEntry>();

    private PositionFile() {
    }

    /**
     * Reads all positions of the file as entries for the consumer.
     *
     * @return the file, <code>null</code> if it cannot be read
     */
    public static PositionFile openForReading(File file, DataConsumer consumer) {
        PositionFile result = new PositionFile();
        // Compiled on every call, since the reader is only static.
        Pattern verbose = Pattern.compile(verbosePattern);
        Pattern compact = Pattern.compile(compactPattern);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    Matcher m = verbose.matcher(line);
                    // The verbose form is tried first, then the compact one; the matcher that
                    // matched supplies the four groups in the order t, x, y, z.
                    if (!m.matches()) {
                        m = compact.matcher(line);
                    }
                    if (m.matches()) {
                        TimestampedPosition p = new TimestampedPosition(Double.parseDouble(m.group(1)),
                                Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)));
                        // Converts seconds to rounded milliseconds for the entry: t=1.5 gives 1500
                        // and t=0.0004 gives 0.
                        result.positions.add(new PlayEntry(Math.round(p.timestamp * 1000), p, consumer));
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        LOG.warn("skipped line of " + file + ": " + line);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            LOG.error("could not read position file " + file, e);
            // On an I/O error no positions are returned at all, not even those read before it.
            return null;
        }
        return result;
    }

    /**
     * @param append add to the end of an existing file instead of replacing it
     */
    public static PositionFile createWriter(File file, boolean append) throws IOException {
        PositionFile result = new PositionFile();
        // With append false an existing file is truncated.
        result.writer = new FileWriter(file, append);
        return result;
    }

    public List<PlayEntry> getPositions() {
        return positions;
    }

    /** Writes the position as a compact line. */
    public synchronized void writePosition(TimestampedPosition p) {
        if (writer == null) {
            // An instance from openForReading has no writer and rejects writing.
            throw new IllegalStateException("file not open for writing");
        }
        try {
            // Double values are written by toString, for example 1.5 as "1.5" and 1.0E7 as
            // "1.0E7", forms that NUMBER reads back.
            writer.write(String.format(Locale.ENGLISH, "%s;%s;%s;%s%n", p.timestamp, p.x, p.y, p.z));
            // Flushed per line so the file stays complete if the program stops without close.
            writer.flush();
        } catch (IOException e) {
            LOG.error("could not write position", e);
        }
    }

    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                LOG.warn("could not close position file", e);
            }
            // Set to null so a second close does nothing and later writes throw
            // IllegalStateException.
            writer = null;
        }
    }
}
