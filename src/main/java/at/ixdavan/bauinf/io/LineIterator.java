package at.ixdavan.bauinf.io;

import java.io.File;
import java.util.Iterator;

/**
 * Iterates through the lines of a text file.
 */
public class LineIterator implements Iterable<String>, Iterator {

    /**
     * A limit for the number of lines.
     */
    public static final long LINE_LIMIT = 10000000;
    /**
     * the number of lines read.
     */
    private int linesRead;
    /**
     * the line source.
     */
    private LineSource source;
    /**
     * an info message.
     */
    private final String description;

    @Override
    public Object next() {
        return nextLine();
    }

    /**
     * Copies the source so a new iteration does not move the other iterator's position; the line
     * count restarts at 0.
     */
    public LineIterator(LineIterator other) {
        linesRead = 0;
        description = other.description;
        source = other.source.copy();
    }

    /**
     * Creates a new line iterator reading lines from the specified file.
     *
     * @param file the file to read
     * @param useTempFile {@code true} to read through a {@link FileLineSource},
     * {@code false} to read through a {@link MemoryLineSource}
     */
    public LineIterator(File file, boolean useTempFile) {
        linesRead = 0;
        if (useTempFile)
            source = new FileLineSource(file);
        else
            source = new MemoryLineSource(file);
        description = "LineIterator: " + file;
    }

    /**
     * Creates a new line iterator reading lines from the specified file.
     *
     * @param file the file to read
     */
    public LineIterator(File file) {
        this(file, true);
    }

    /**
     * Closes the line iterators source file.
     */
    public void close() {
        source.close();
    }

    /**
     * Checks if there are more lines to iterate through. If this method returns
     * {@code false}, it also closes the source file.
     *
     * @return {@code true} if there are more lines
     */
    @Override
    public boolean hasNext() {
        boolean more = source.hasNext();
        if (!more) {
            // The source is closed as soon as it is exhausted, so later hasNext calls close it
            // again.
            close();
        }
        return more;
    }

    /**
     * Returns the next line of the iterator's source.
     *
     * @return the next line of the source
     */
    public String nextLine() {
        // Counted before reading, so a failing read still raises the count.
        linesRead++;
        return source.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<String> iterator() {
        // Each for-each loop gets its own copy, so this iterator's position is left unchanged.
        return new LineIterator(this);
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Finalizes the iterator by closing its source file.
     */
    @Override
    public void finalize() {
        // A fallback only; close should be called directly, since finalization may never run.
        close();
    }

    /**
     * Returns the number of lines read.
     *
     * @return the number of lines read
     */
    public int getLinesRead() {
        return linesRead;
    }
}
