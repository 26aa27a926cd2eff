/*
 * Copies the file to a temporary file and reads that copy with one line of lookahead: nextLine
 * always holds the line next() will return, and null marks the end. Any copy or read failure is
 * logged and ends the source instead of throwing. The temporary copy lives until close, which
 * callers must call to delete it.
 */
package at.ixdavan.bauinf.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * Reads lines from a temporary copy of a file, so the file itself may change meanwhile. The copy
 * is deleted when the source is closed.
 */
class FileLineSource implements LineSource {
    private static final Logger LOG = Logger.getLogger(FileLineSource.class);

    private final File file;
    private File copy;
    private BufferedReader reader;
    private String nextLine;

    FileLineSource(File file) {
        this.file = file;
        try {
            copy = File.createTempFile("lines", ".tmp");
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            reader = new BufferedReader(new FileReader(copy));
            nextLine = reader.readLine();
        } catch (IOException e) {
            LOG.error("could not read " + file, e);
            // On failure, close clears nextLine and removes any copy already made, leaving an
            // empty source.
            close();
        }
    }

    @Override
    public boolean hasNext() {
        return nextLine != null;
    }

    @Override
    public String next() {
        // At the end this returns null rather than throwing.
        String result = nextLine;
        if (reader != null) {
            try {
                nextLine = reader.readLine();
            } catch (IOException e) {
                LOG.error("could not read " + file, e);
                nextLine = null;
            }
        }
        return result;
    }

    @Override
    public void close() {
        // Can be called repeatedly: reader and copy are set to null once released, so a second
        // call does nothing.
        nextLine = null;
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                LOG.warn("could not close " + copy, e);
            }
            reader = null;
        }
        if (copy != null) {
            copy.delete();
            copy = null;
        }
    }

    @Override
    public LineSource copy() {
        // Starts over on the original file, so the new source sees the file's current content from
        // the first line and has its own temporary copy.
        return new FileLineSource(file);
    }
}
