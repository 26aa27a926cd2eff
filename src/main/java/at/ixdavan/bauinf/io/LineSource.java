/*
 * Declares a pull-style source of text lines that can be closed and restarted from its first line
 * through copy().
 */
package at.ixdavan.bauinf.io;

/**
 * Source of text lines for a {@link LineIterator}.
 */
interface LineSource {

    boolean hasNext();

    /** @return the next line, <code>null</code> if there is none */
    String next();

    void close();

    /** @return a new source of the same lines, positioned at the first line */
    LineSource copy();
}
