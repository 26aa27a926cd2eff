package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.EntryResolver;
import at.ixdavan.bauinf.player.PlayEntry;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.utils.MapInverter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 *
 * Reads and writes sensor log files. Please call {@link #close()} to close the
 * underlying writer.
 *
 */
public class SensorLogFile implements SensorDataSink {
    public static final int MODE_READ = 0x01;
    public static final int MODE_WRITE = MODE_READ << 1;
    public static final int MODE_APPEND = MODE_READ | MODE_WRITE;
    public static final String LINE_PATTERN = "#([A-Z]+)\\t(\\d+)\\t(.+)";

    /**
     * Maximum number of sensors allowed.
     */
    public static final int MAX_SENSORS = 25;

    /**
     * Space for the prefix, the id, two tabs, a 13-digit millis value and the line break.
     */
    private static final int DATA_LINE_OVERHEAD = 18;
    private static final char SEPARATOR = '\t';
    private static final String HEADER_ID = "Z";
    private static final char LINE_PREFIX = '#';
    private static final String SENSORS_KEY = "sensors:";
    private static final String ASSIGN = "=";
    private static final String VERSION_KEY = "version:";
    private static final String DOT = ".";
    private static final String VERSION_MAJOR = "2", VERSION_MINOR = "0";
    private static final String HEADER_PATTERN =
            "#Z\\t\\d+\\tversion:\\t2\\.0\\tsensors:\\t(.+)";

    private static final int FORMAT_FLAG = 1;

    private final static Logger log = Logger.getLogger(SensorLogFile.class);
    private Matcher lineMatcher;
    private LineIterator lineReader;
    private Writer writer;
    private long startTime = -1;

    private Map<SensorId, Character> sensorToId = new HashMap<>();
    private Map<Character, SensorId> idToSensor = new HashMap<>();

    protected SensorLogFile() {
    }

    public static SensorLogFile openForRead(File file, boolean oldFormatReading) {
        final SensorLogFile sensorLogFile = new SensorLogFile();
        // Missing lines are filled only for old-format files up to 10,000,000 bytes.
        if (!sensorLogFile.initReader(file, oldFormatReading && file.length() <= 10000000))
            return null;
        else
            return sensorLogFile;
    }

    /**
     *
     * Creates a new SensorLogFile for writing.
     *
     * @return newly created SensorLogFile
     * @throws IOException
     *             if the header could not be written
     */
    public static SensorLogFile create(Writer writer, SensorId sensorId) throws IOException {
        final List<SensorId> sensors = new ArrayList<>();
        sensors.add(sensorId);
        return createWithSensors(writer, sensors);
    }

    /**
     *
     * Creates a new SensorLogFile containing all the listed sensors.
     *
     * @param writer
     *            writer to store data to
     * @param sensors
     *            sensors to store
     * @return created sensor log file
     * @throws IOException
     *             if the header could not be written
     */
    public static SensorLogFile createWithSensors(Writer writer, Collection<SensorId> sensors) throws IOException {
        if (sensors.size() > MAX_SENSORS)
            throw new IllegalArgumentException("Too many sensors in the list: " + sensors.size());
        SensorLogFile sensorLogFile = new SensorLogFile();
        // The header is written at once, so the writer already holds it when this returns.
        sensorLogFile.writeHeader(writer, sensors, System.currentTimeMillis());
        return sensorLogFile;
    }

    /**
     *
     * Retrieves the sensor list stored in given file.
     *
     * @param file
     *            file to extract data from
     * @return all sensors in given file
     */
    public static List<SensorId> readSensors(File file) {
        // Returns null when the file has no valid header.
        SensorLogFile sensorFile = SensorLogFile.openForRead(file, false);
        return sensorFile == null ? null : sensorFile.getSensors();
    }

    /**
     * Closes the writer of this file.
     *
     * @return <code>true</code> if and only if the writer was closed without errors.
     */
    public boolean close() {
        boolean result = false;
        try {
            if (writer != null)
                writer.close();
            result = true;
        } catch (IOException x) {
            log.warn("could not correctly close file.", x);
        }
        return result;
    }

    /**
     *
     * @return sensors of the log file
     */
    public List<SensorId> getSensors() {
        // HashMap order applies, so the order need not match the ids.
        return new ArrayList<>(sensorToId.keySet());
    }

    /**
     *
     * @return the id to sensor mapping for this log file.
     */
    protected Map<Character, SensorId> getIdToSensorMap() {
        return idToSensor;
    }

    /**
     * Returns the start of the recordings (Date-format: ms since epoch).
     *
     * @return start of recordings
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Writes the data of the sensor with the given id to file. If sensorId is not
     * known, then the data is skipped.
     *
     * @param sensorId
     *            origin
     * @param data
     *            data to write
     */
    @Override
    public void write(SensorId sensorId, String data) {
        try {
            final Character idString = sensorToId.get(sensorId);
            if (idString != null) {
                // The timestamp is taken when the line is written, not when the data was sampled.
                StringBuilder sb = new StringBuilder(data.length() + DATA_LINE_OVERHEAD).append(LINE_PREFIX).append(idString)
                        .append(SEPARATOR).append(System.currentTimeMillis()).append(SEPARATOR).append(data)
                        .append(AsyncFileWriter.LINE_SEPARATOR);
                writer.write(sb.toString());
            } else {
                log.error("unknown sensor ID (" + sensorId + ") no data written to file");
            }
        } catch (IOException ioe) {
            log.error("could not write data to file", ioe);
        }
    }

    /**
     * Removes a sensor from this file instance. Its id assignment will be lost.
     *
     * @param sensorId
     *            sensor to remove
     */
    @Override
    public void remove(SensorId sensorId) {
        final Character idObj = sensorToId.get(sensorId);
        if (idObj != null) {
            // New maps replace the old ones, so readers holding the old maps are not affected.
            final Map<SensorId, Character> newSensorToId = new HashMap<>(sensorToId);
            final Map<Character, SensorId> newIdToSensor = new HashMap<>(idToSensor);
            newSensorToId.remove(sensorId);
            newIdToSensor.remove(idObj);
            sensorToId = newSensorToId;
            idToSensor = newIdToSensor;
            // The writer is closed once the last sensor has been removed.
            if (sensorToId.isEmpty())
                close();
        }
    }

    /**
     *
     * Parses the remaining lines of the file and returns the resulting
     * {@link PlayEntry}s.
     *
     * @return the play entries of this file.
     */
    public List<PlayEntry> readAll(Map<SensorId, EntryResolver> parserTypes) {

        List<PlayEntry> entries = new ArrayList<>();
        while (lineReader.hasNext()) {
            String line = lineReader.nextLine();
            lineMatcher.reset(line);
            // The pattern has exactly three groups, so the groupCount check always holds.
            if (lineMatcher.matches() && lineMatcher.groupCount() == 3) {
                PlayEntry p = parseLine(lineMatcher, parserTypes);
                if (p != null) {
                    // Sets the same line timestamp as parseLine does, a second time.
                    p.setTimestamp(Long.parseLong(lineMatcher.group(2)));
                    entries.add(p);
                }
            } else
                log.warn("Discard invalid line '" + line + "'.");
        }
        return entries;
    }

    public List<PlayEntry> read(Map<SensorId, EntryResolver> parserTypes, boolean fill) {
        if (fill) {
            // With fill set, sensors without a resolver get noMatch instead of making parseLine
            // throw.
            for (SensorId id : getSensors())
                if (parserTypes.get(id) == null)
                    parserTypes.put(id, EntryResolver.noMatch);
        }
        return readAll(parserTypes);
    }

    protected PlayEntry parseLine(Matcher m, Map<SensorId, EntryResolver> parserTypes) {
        final Character sensorIdString = m.group(1).charAt(0);
        PlayEntry entry = null;
        SensorId id = idToSensor.get(sensorIdString);
        if (id != null) {
            final EntryResolver parser = parserTypes.get(id);
            if (parser == null)
                throw new RuntimeException("no parser found for sensor '" + id + "'");
            entry = parser.find(m.group(3));
            if (entry != null)
                entry.setTimestamp(Long.parseLong(m.group(2)));
        } else if (!HEADER_ID.equals(String.valueOf(sensorIdString)))
            log.warn("Discard invalid line (unknown line identifier: '" + sensorIdString + "'): '" + m.group()
                    + "', ");
        return entry;
    }

    private void assignIds(Collection<SensorId> sensors) {
        assert sensors.size() <= MAX_SENSORS;
        char idChar = 'A';
        for (SensorId id : sensors) {
            // Letters are handed out in iteration order, starting at 'A'.
            sensorToId.put(id, idChar++);
        }
        idToSensor = MapInverter.invertMap(sensorToId);
    }

    protected SensorId findSensor(Matcher matcher) {
        final Character sensorIdString = matcher.group(1).charAt(0);
        return idToSensor.get(sensorIdString);
    }

    private boolean initReader(File input, boolean fillMissing) {
        boolean success = false;
        lineReader = new LineIterator(input, fillMissing);
        if (lineReader.hasNext()) {
            String line = lineReader.nextLine();
            // This matcher is kept and reused by readAll for the rest of the lines.
            lineMatcher = Pattern.compile(LINE_PATTERN).matcher(line);
            if (lineMatcher.matches()) {
                if (lineMatcher.group(1).equals(HEADER_ID)) {
                    startTime = Long.parseLong(lineMatcher.group(2));
                    success = parseHeader(line);
                }
            }
        }
        if (!success)
            log.debug("initalizing failed for file: " + input);

        return success;
    }

    protected void writeHeader(Writer writer, Collection<SensorId> sensors, long time) throws IOException {
        this.writer = writer;
        this.startTime = time;
        assignIds(sensors);
        writer.write(buildHeader());
    }

    private boolean parseHeader(String line) {
        boolean valid = true;
        final Pattern p = Pattern.compile(HEADER_PATTERN);
        final Matcher matcher = p.matcher(line);

        valid = matcher.matches();
        if (valid) {
            // Only version 2.0 headers match; anything else fails.
            idToSensor = new HashMap<>();
            // the () extract only the sensor:value part
            line = SEPARATOR + matcher.group(1);

            // A leading tab is added so that every entry, the first one included, begins with \t.
            final Matcher lineMatcher = Pattern.compile("\\t([A-Y])" + ASSIGN + "(\\S+)").matcher(line);
            while (lineMatcher.find()) {
                final Character sensorIdString = lineMatcher.group(1).charAt(0);
                final String sensorString = lineMatcher.group(2);
                final SensorId id = SensorId.parseSensorId(sensorString);
                if (id != null)
                    idToSensor.put(sensorIdString, id);
                else
                    valid = false;

            }
        }
        if (valid)
            sensorToId = MapInverter.invertMap(idToSensor);
        else {
            idToSensor = new HashMap<>();
            sensorToId = new HashMap<>();
        }

        return valid;
    }

    private String buildHeader() {
        // Needs startTime set first, which writeHeader does.
        assert startTime > -1;
        final StringBuilder sb = new StringBuilder();
        sb.append(LINE_PREFIX).append(HEADER_ID).append(SEPARATOR);
        sb.append(startTime).append(SEPARATOR);
        sb.append(VERSION_KEY).append(SEPARATOR);
        sb.append(VERSION_MAJOR).append(DOT).append(VERSION_MINOR);
        sb.append(SEPARATOR).append(SENSORS_KEY);
        for (SensorId id : sensorToId.keySet()) {
            final String sensorString = id.toString();
            assert sensorString.indexOf(ASSIGN) < 0;
            sb.append(SEPARATOR).append(sensorToId.get(id)).append(ASSIGN).append(sensorString);
        }
        return sb.append(AsyncFileWriter.LINE_SEPARATOR).toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#finalize()
     */
    @Override
    public void finalize() {
        close();
    }

}
