/*
 * Uses the same acceptance rule as PngFileFilter: the inherited "png" check plus an existing file
 * from WorldFile.worldFileFor. Its description is a constant that callers cannot replace.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.db.WorldFile;

import java.io.File;

public class PngWorldFileFilter extends ExtensionFileFilter implements FileFormatFilter {

  private static final String DESCRIPTION = "PNG Image/Worldfile (*.png/*.pgw)";

  public PngWorldFileFilter() {
    super("png");
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.FileFilter#accept(java.io.File)
   */
  @Override
  public boolean accept(File file) {
    boolean result = super.accept(file);
    if (result) {
      final File worldfile = WorldFile.worldFileFor(file);
      // A png without its companion file is rejected even though its extension matched.
      result = worldfile.exists();
    }
    return result;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

}
