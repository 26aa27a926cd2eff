package at.ixdavan.bauinf.io;

import java.io.FileFilter;

/**
 * Lets a file filter report the format it accepts, for display in a file chooser.
 */
public interface FileFormatFilter extends FileFilter {

	/**
	 * Returns description of the file format of interest.
	 */
	public String getDescription();

}
