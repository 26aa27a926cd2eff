/*
 * Serves a file's lines from a list read up front, so copy() can restart from the first line
 * without touching the file again. A read failure is logged and gives a source with no lines.
 */
package at.ixdavan.bauinf.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads all lines of a file into memory at once.
 */
class MemoryLineSource implements LineSource {
    private static final Logger LOG = Logger.getLogger(MemoryLineSource.class);

    private final List<String> lines;
    private int position;

    MemoryLineSource(File file) {
        List<String> read;
        try {
            read = Files.readAllLines(file.toPath(), Charset.defaultCharset());
        } catch (IOException e) {
            LOG.error("could not read " + file, e);
            read = new ArrayList<String>();
        }
        this.lines = read;
    }

    /**
     * Copies share the same list object but each keeps its own position, starting at 0.
     */
    private MemoryLineSource(List<String> lines) {
        this.lines = lines;
    }

    @Override
    public boolean hasNext() {
        return position < lines.size();
    }

    @Override
    public String next() {
        // Returns null at the end instead of throwing, which matches the contract in LineSource.
        return hasNext() ? lines.get(position++) : null;
    }

    @Override
    public void close() {
        position = lines.size();
    }

    @Override
    public LineSource copy() {
        return new MemoryLineSource(lines);
    }
}
