/*
 * Accepts a file only when the inherited check for the "png" extension passes and the companion
 * file that WorldFile.worldFileFor derives from it exists. The description shown for the filter is
 * fixed at construction and defaults to DEFAULT_DESCRIPTION.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.db.WorldFile;

import java.io.File;

public class PngFileFilter extends ExtensionFileFilter implements FileFormatFilter {

    public static final String EXTENSION = "png";
    public static final String DEFAULT_DESCRIPTION = "PNG (*." + EXTENSION + ")";
    private final String description;

    public PngFileFilter() {
        this(DEFAULT_DESCRIPTION);
    }

    public PngFileFilter(String description) {
        super(EXTENSION);
        this.description = description;
    }

    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept(File file) {
        boolean result = super.accept(file);
        if (result) {
            // The companion file is looked up only after the extension check succeeds, so other
            // files never cost a file-system existence check.
            final File worldfile = WorldFile.worldFileFor(file);
            result = worldfile.exists();
        }
        return result;
    }

    @Override
    public String getDescription() {
        return description;
    }

}
