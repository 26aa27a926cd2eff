/*
 * Loads a text file of coordinate records into FileRecord objects, one per line holding two
 * integer ids followed by longitude and latitude. Lines starting with "#" and blank lines are
 * skipped. Lines that do not fit the pattern are collected in discardedLines instead of failing
 * the read. An IOException is rethrown unchecked, but only after the reader has been closed.
 */
package at.ixdavan.bauinf.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordFileReader {

    /**
     * Groups 1 and 2 are the ids, and groups 3 and 4 are longitude and latitude. For example, " 3
     * 17 16.3725 48.2082 " yields ids 3 and 17, longitude 16.3725 and latitude 48.2082.
     */
    private static final String LINE_PATTERN = "\\s*(\\d+)\\s+(\\d+)\\s+([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+)" +
            "\\s+([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+)\\s*";

    /**
     * This list is never cleared, so repeated readRecords calls on one instance keep appending to
     * it.
     */
    private List<String> discardedLines = new ArrayList<String>();
    private final File file;

    public RecordFileReader(File file) {
        this.file = file;
    }

    public List<String> getDiscardedLines() {
        return discardedLines;
    }

    public List<FileRecord> readRecords() {
        IOException ioExcetion = null;
        final List<FileRecord> records = new ArrayList<FileRecord>();
        final Pattern line = Pattern.compile(LINE_PATTERN);
        final Matcher lineMatcher = line.matcher("");
        BufferedReader reader = null;
        String currentLine;
        try {
            reader = new BufferedReader(new FileReader(file));
            while ((currentLine = reader.readLine()) != null) {
                // Only a "#" in the very first column marks a comment. An indented "#" line is
                // tested against the pattern and ends up discarded.
                if (currentLine.startsWith("#") || currentLine.trim().isEmpty())
                    continue;
                lineMatcher.reset(currentLine);
                if (lineMatcher.matches()) {
                    // An id too large for int makes parseInt throw NumberFormatException, which
                    // propagates uncaught. The finally block still closes the reader.
                    final int firstRecordId = Integer.parseInt(lineMatcher.group(1));
                    final int secondRecordId = Integer.parseInt(lineMatcher.group(2));
                    final double longitude = Double.parseDouble(lineMatcher.group(3));
                    final double latitude = Double.parseDouble(lineMatcher.group(4));
                    records.add(new FileRecord(firstRecordId, secondRecordId, longitude, latitude));
                } else {
                    discardedLines.add(currentLine);
                }
            } // while
        } catch (IOException x) {
            // The exception is kept until after close, so a failing close is only printed and does
            // not hide the original read error.
            ioExcetion = x;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException x2) {
                    x2.printStackTrace();
                }
            }
        }
        if (ioExcetion != null)
            throw sneakyThrow(ioExcetion);

        return records;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
