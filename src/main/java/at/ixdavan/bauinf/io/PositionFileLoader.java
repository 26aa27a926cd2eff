/*
 * Turns a recording into play entries by passing each non-empty, non-comment line to a resolver
 * and keeping the entries it returns. How a line becomes an entry, including its timestamp, is
 * left entirely to the resolver.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.EntryResolver;
import at.ixdavan.bauinf.player.PlayEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a single-sensor recording: every line that is not empty and not a comment ('#') is
 * handed to the resolver, which turns it into a play entry (with its timestamp) or rejects it.
 */
public final class PositionFileLoader {

    private PositionFileLoader() {
    }

    /**
     * @param resolver turns lines into entries; <code>null</code> gives an empty list
     * @return the entries in file order
     */
    public static List<PlayEntry> parsePositions(File file, EntryResolver resolver) {
        final List<PlayEntry> result = new ArrayList<PlayEntry>();
        // Checked before the file is opened, so a null resolver never reads it.
        if (resolver == null) {
            return result;
        }
        LineIterator lines = new LineIterator(file, false);
        try {
            while (lines.hasNext()) {
                String line = lines.nextLine();
                // The empty test trims but the comment test does not, so an indented "#" line
                // reaches the resolver.
                if (line == null || line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                PlayEntry entry = resolver.find(line);
                // A null entry means the resolver rejected the line; it is dropped without notice.
                if (entry != null) {
                    result.add(entry);
                }
            }
        } finally {
            // Closed in finally, so the iterator is released even if the resolver throws.
            lines.close();
        }
        return result;
    }
}
