/*
 * Static helpers for files and directories. They pick unused file names (timestamped or
 * letter-suffixed), check whether a path is writable, find existing ancestors, create directories
 * and temp directories, reduce names to a fixed character set, and read whole files into a Base64
 * string or a most-frequent-term result. createTimestampedFile feeds createUniqueFile, which
 * probes candidate names built by buildFileName. isWritable relies on findExistingParent. No
 * mutable state is shared, and only createTempDirectory is synchronized on the class.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.utils.MapInverter;
import at.ixdavan.bauinf.utils.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class FileUtils {

	public static final String APP_PREFIX = "beltavio";
	public static final String FILENAME_CHARS = ".-_0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final char REPLACEMENT_CHAR = '_';
	/**
	 * Used as a char count by findMostFrequentWord, so each read chunk holds up to 5,242,880
	 * characters.
	 */
	public static final int MAX_BUFFER_SIZE = 5 * 1024 * 1024;
	/**
	 * Minute precision without colons: two calls in the same minute produce the same stem, and
	 * createUniqueFile then adds a letter.
	 */
	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd_HHmm";
	private static final int MAX_TEMP_ATTEMPTS = 100;
	private static final Logger LOG = Logger.getLogger(FileUtils.class);
	/**
	 * Falls back to "/" when the property is unset; sanitizeFileName throws if this is longer than
	 * one char and separators are kept.
	 */
	public static final String FILE_SEPARATOR = System.getProperty("file.separator", "/");

	/**
	 * returns a non-existing, timestamped file.
	 * @param basedir directory where the file is located
	 * @param name base name of the file
	 * @param extension extension without leading '.'
	 * @return a File-object representing the file (the file itself is not created)
	 */
	public static final File createTimestampedFile(File basedir, String name, String extension) {
		// The timestamp follows an underscore, so name "plan" with extension "pdf" probes
		// plan_<timestamp>.pdf first.
		String ts = new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date());
		return createUniqueFile(basedir, name + "_" + ts, extension);
	}

	public static final File createUniqueFile(File basedir, String name, String extension) {
		// Checked only when assertions are enabled; otherwise a basedir that is not a directory
		// just yields candidates that never exist.
		assert basedir.isDirectory();
		// Char 0 means no suffix, so the first candidate is name.extension.
		File basefile = new File(basedir, buildFileName(name, (char) 0, extension));
		char c = 'a';
		// For "report"/"txt" the candidates are report.txt, reporta.txt, ..., reportz.txt; if
		// reportz.txt exists too, c has moved past 'z' and the exception is thrown.
		while (basefile.exists()) {
			if (c > 'z') {
				throw new RuntimeException(
						"More than 25 files with same basic name already exist. Last try: " + basefile.getAbsolutePath());
			}
			basefile = new File(basedir, buildFileName(name, c, extension));
			c += 1;
		}
		return basefile;
	}

	private static final String buildFileName(String basename, char c, String extension) {
		// Capacity leaves room for the optional suffix char and the dot.
		final StringBuilder sb = new StringBuilder(basename.length() + extension.length() + 3);
		sb.append(basename);
		// Only char 0 skips the suffix, since char is unsigned.
		if (c > 0) {
			sb.append(c);
		}
		sb.append('.').append(extension);
		return sb.toString();
	}

	public static boolean isWritable(File file) {
		if (file.exists()) {
			return file.canWrite();
		} else {
			// A missing file is writable if its nearest existing ancestor is a writable directory.
			// If no ancestor exists, the file is reported as not writable.
			final File parentDir = file.getParentFile() == null ? null : FileUtils.findExistingParent(file.getParentFile());
			return parentDir != null && parentDir.isDirectory() && parentDir.canWrite();
		}
	}

	/**
	 * Returns f itself when it is an existing directory, otherwise its nearest existing ancestor,
	 * or null when nothing on the path exists; an existing regular file starts the search at its
	 * parent.
	 */
	public static File findExistingParent(File f) {
		if (f.exists() && f.isFile()) {
			f = f.getParentFile();
		}
		File result = null;
		while (f != null) {
			if (!f.exists()) {
				f = f.getParentFile();
			} else {
				assert f.isDirectory();
				result = f;
				f = null;
			}
		}
		return result;
	}

	/**
	 * Returns true only when this call created the directory, false when it already existed as a
	 * directory, and throws if no directory is at the path afterwards.
	 */
	public static boolean ensureDirectory(File dirname) {
		// Relative paths are resolved first so the parent walk below can reach the filesystem root
		// instead of ending at the first relative segment.
		if (!dirname.isAbsolute()) {
			dirname = dirname.getAbsoluteFile();
		}
		File check = dirname;
		List<File> missing = new ArrayList<File>();
		// Collects entries from dirname upward until the first existing directory; an existing
		// regular file on the path is collected too, and mkdirs then fails.
		while (check != null && (!check.exists() || !check.isDirectory())) {
			missing.add(check);
			check = check.getParentFile();
		}
		if (missing.isEmpty()) {
			return false;
		}
		boolean result = dirname.mkdirs();
		if (!result) {
			// cleanup...
			for (int i = missing.size() - 1; i >= 0; i--) {
				File delete = missing.get(i);
				if (!delete.isDirectory()) {
					break;
				}
				delete.delete();
			}
		}
		// This check, not result, decides whether to throw: if a directory is present now, result
		// is returned even when mkdirs reported false.
		if (!dirname.exists() || !dirname.isDirectory()) {
			throw new RuntimeException("Could not create directory " + dirname);
		}
		return result;
	}

	/**
	 * Matches the extension case-insensitively and only after a dot: "plan.XML" with "xml" returns
	 * the same File object, while a bare "xml" (length 3, not above 4) becomes an absolute
	 * "xml.xml".
	 */
	public static File withExtension(File file, String extension) {
		boolean append = true;
		final String filename = file.getName();
		if (filename.length() > extension.length() + 1) {
			final int pos = filename.length() - extension.length();
			if (filename.substring(pos).toLowerCase().equals(extension.toLowerCase()) && filename.charAt(pos - 1) == '.') {
				append = false;
			}
		}
		return append ? new File(file.getAbsolutePath() + "." + extension) : file;
	}

	/**
	 * Candidates are prefix, current millis and attempt index under java.io.tmpdir. mkdir creates
	 * one level only, so a missing tmpdir makes all 100 attempts fail and the method throws. A
	 * null prefix uses APP_PREFIX.
	 */
	public static synchronized File createTempDirectory(String namePrefix) {
		final String prefix;
		if (namePrefix == null) {
			prefix = APP_PREFIX;
		} else {
			prefix = namePrefix;
		}
		File result = null;
		final String fileBaseName = prefix + System.currentTimeMillis();
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		for (int i = 0; result == null && i < MAX_TEMP_ATTEMPTS; i++) {
			File dir = new File(tempDir, fileBaseName + i);
			if (!dir.exists() && dir.mkdir()) {
				result = dir;
			}
		}
		if (result == null) {
			throw new RuntimeException("could not create temp directory in " + tempDir.getAbsolutePath());
		}
		return result;
	}

	/**
	 * Keeps chars from FILENAME_CHARS (plus the separator when keepSeparators is set) and turns
	 * each run of other chars into one '_'; a kept '_' directly before such a run absorbs it.
	 * Example: "my file (1).txt" gives "my_file_1_.txt", and an empty input gives an empty string.
	 */
	public static String sanitizeFileName(String filename, boolean keepSeparators) {
		final String checkChars;
		if (keepSeparators) {
			if (FILE_SEPARATOR.length() != 1) {
				throw new RuntimeException("multi-char file separators not supported! System.getProperty(file.separator)="
						+ FILE_SEPARATOR);
			}
			checkChars = FILENAME_CHARS + FILE_SEPARATOR;
		} else {
			checkChars = FILENAME_CHARS;
		}
		final char[] ok = checkChars.toCharArray();
		// The binarySearch below needs a sorted array.
		Arrays.sort(ok);
		final StringBuilder sb = new StringBuilder(filename.length());
		for (int i = 0; i < filename.length(); i++) {
			final char c = filename.charAt(i);
			if (Arrays.binarySearch(ok, c) >= 0) {
				sb.append(c);
			} else if (sb.length() == 0 || sb.charAt(sb.length() - 1) != REPLACEMENT_CHAR) {
				sb.append(REPLACEMENT_CHAR);
			}
		}
		return sb.toString();
	}

	/**
	 * Encodes a file in base64 and returns the result as string.
	 */
	public static String encodeBase64(File f) {
		String imageString = null;
		ByteArrayOutputStream baos = null;
		try {
			// The whole file is held in memory before encoding; any exception is logged and null
			// is returned.
			InputStream in = new FileInputStream(f);
			baos = new ByteArrayOutputStream();

			byte buffer[] = new byte[1024];
			int bytesRead;

			while ((bytesRead = in.read(buffer)) != -1) {
				baos.write(buffer, 0, bytesRead);
			}

			in.close();
			imageString = DatatypeConverter.printBase64Binary(baos.toByteArray());

			baos.close();
			LOG.info("file encoded successfully (encoded length: " + imageString.length() + " characters)");
		} catch (Exception ex) {
			LOG.error("Error ad encoding base64 file", ex);
		}
		return imageString;
	}

	/**
	 * Reads the file in chunks of up to MAX_BUFFER_SIZE chars and sums the per-chunk counts from
	 * TextUtils.countLineEndings into one map. It returns the value stored under the greatest key
	 * once MapInverter.putInverted has filled a TreeMap. Returns null for an empty file, when
	 * nothing was counted, or on an IOException.
	 */
	public static String findMostFrequentWord(File f) {
		CharBuffer cb = CharBuffer.allocate(MAX_BUFFER_SIZE);
		FileReader fr = null;
		Map<String, Integer> cr = null;
		try {
			fr = new FileReader(f);
			while (fr.read(cb) > 0) {
				// Flip so the counter sees only the chars just read. The buffer is cleared
				// after each chunk, so every read starts at the beginning of the buffer.
				cb.flip();
				final Map<String, Integer> nr = TextUtils.countLineEndings(cb);
				if (cr != null) {
					for (Map.Entry<String, Integer> e1 : nr.entrySet()) {
						final String term = e1.getKey();
						final Integer o2 = cr.get(term);
						if (o2 != null) {
							cr.put(term, o2 + e1.getValue());
						} else {
							cr.put(term, e1.getValue());
						}
					}
				} else {
					// The first chunk's map becomes the accumulator itself; later chunks are added
					// into it, so a term with 3 and 4 hits in two chunks ends at 7.
					cr = nr;
				}
				cb.clear();
			}
			String result = null;
			if (cr != null && cr.size() > 0) {
				TreeMap<Integer, String> sortedNumbers = new TreeMap<>();
				MapInverter.putInverted(cr, sortedNumbers);
				// TreeMap keys are ordered, so lastEntry holds the greatest key.
				result = sortedNumbers.lastEntry().getValue();
			}
			return result;
		} catch (IOException e) {
			LOG.error("could not process file " + f, e);
			return null;
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					LOG.error("could not close reader for file " + f, e);
				}
			}
		}
	}
}
