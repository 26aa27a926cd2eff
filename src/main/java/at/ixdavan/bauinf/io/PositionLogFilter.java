/*
 * Recognises position log files by their content: accept reads the start of the file and tests it
 * against the verbose and then the compact PositionFile pattern. A static block fixes the three
 * extensions handed to the superclass from configuration when the class loads. The char buffer and
 * the matchers are instance state reused on every accept call, so calls on one instance must not
 * overlap.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PositionLogFilter extends ExtensionFileFilter {
	public static final int BUFFER_SIZE = 1024;

	final static String primaryExtension;
	private static final String secondaryExtension;
	private static final String tertiaryExtension;

	static {
		List<String> possibleExtensions = new ArrayList<String>(Arrays.asList("txt", "log", "csv"));
		String chosenExtension = ConfigRegistry.getConfig("General").getString("track_output_file_extension", "txt").toLowerCase();

		// For example, a configured "LOG" becomes "log" and is kept, which leaves "txt" and "csv"
		// as secondary and tertiary. An unknown value such as "dat" falls back to "txt", which
		// leaves "log" and "csv".
		if (possibleExtensions.contains(chosenExtension))
			primaryExtension = chosenExtension;
		else
			primaryExtension = possibleExtensions.get(0);
		possibleExtensions.remove(primaryExtension);

		secondaryExtension = possibleExtensions.remove(0);
		tertiaryExtension = possibleExtensions.remove(0);
	}

	private final static String description =
			"Position Logs *." + primaryExtension + " (" + "*." + secondaryExtension + " *." + tertiaryExtension + ")";
	private final Logger log = Logger.getLogger(PositionLogFilter.class);
	private final char[] buffer = new char[BUFFER_SIZE];
	private final List<Matcher> matchers = new ArrayList<Matcher>();

	public PositionLogFilter() {
		super(primaryExtension, secondaryExtension, tertiaryExtension);
		// The appended ".*" with DOTALL lets matches() succeed when only the start of the buffer
		// fits the pattern, even across line breaks. The matchers begin on "" and are reset for
		// each file.
		matchers.add(Pattern.compile(PositionFile.verbosePattern + ".*", Pattern.DOTALL).matcher(""));
		matchers.add(Pattern.compile(PositionFile.compactPattern + ".*", Pattern.DOTALL).matcher(""));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see at.ixdavan.bauinf.io.ExtensionFileFilter#accept(java.io.File)
	 */
	@Override
	public boolean accept(File pathname) {
		// This override decides by content alone and does not call the inherited extension check.
		// Directories and missing paths stay false.
		boolean result = false;
		if (pathname.isFile()) {
			FileReader reader = null;
			try {
				try {
					reader = new FileReader(pathname);
					// Only what this single read returns, at most BUFFER_SIZE characters, is
					// tested. An empty file returns -1 and is rejected.
					int read = reader.read(buffer);
					if (read > 0) {
						String buf = String.valueOf(buffer, 0, read);
						for (int i = 0; i < matchers.size() && !result; i++) {
							Matcher m = matchers.get(i);
							m.reset(buf);
							result = m.matches();
						}
					}
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException ignored) {
						}
					}
				}
			} catch (IOException x) {
				// Any failure to open or read the file is logged at debug level and yields false
				// instead of propagating.
				log.debug("error while opening testing file: " + pathname + " error: " + x.getMessage());
			}
		}
		return result;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
