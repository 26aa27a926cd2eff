/*
 * Keeps diagnostic text files open across calls. Every public method is static and synchronized on
 * the class and shares the WRITERS map. All of them go through open, which creates missing
 * directories, truncates the file and writes the header. writeList always rewrites a file from
 * scratch. appendLines and writeMatrix reuse an open writer, or start the file fresh when none is
 * open, so after closeWriter the next append overwrites what was written before. Failures are
 * logged and the call returns without writing.
 */
package at.ixdavan.bauinf.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import Jama.Matrix;

/**
 * Writes diagnostic text/CSV files (fields separated by ";  "). A file is opened on first use,
 * starting with a header line of the field names, and stays open for further lines until
 * {@link #closeWriter(String, String)}.
 */
public final class TextFileWriter {
	private static final Logger LOG = Logger.getLogger(TextFileWriter.class);
	public static final String SEPARATOR = ";  ";

	/**
	 * Only touched inside synchronized methods; keyed by absolute path, so a relative and an
	 * absolute spelling of the same directory and name share one writer.
	 */
	private static final Map<String, Writer> WRITERS = new HashMap<String, Writer>();

	private TextFileWriter() {
	}

	/** @return the number with up to 6 decimals, '.' as decimal separator */
	public static String formatNumber(double value) {
		// A new DecimalFormat is built per call, so no format instance is shared between threads;
		// English symbols keep '.' whatever the default locale. For example, 2.0 gives "2" and
		// 1.23456789 gives "1.234568".
		DecimalFormat format = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		return format.format(value);
	}

	/**
	 * Starts the file anew with the header and the given rows (each a double[] or any object
	 * written with toString); the file stays open.
	 */
	public static synchronized void writeList(String[] header, List<?> rows, String dir, String fileName) {
		// Closing first makes open create the file anew, so an earlier writer for the same path is
		// not left open beside the new one.
		closeWriter(dir, fileName);
		Writer w = open(header, dir, fileName);
		if (w == null) {
			return;
		}
		try {
			for (Object row : rows) {
				if (row instanceof double[]) {
					StringBuilder sb = new StringBuilder();
					for (double d : (double[]) row) {
						sb.append(formatNumber(d)).append(SEPARATOR);
					}
					// Every value is followed by the separator and trim strips only the trailing
					// spaces, so {1.5, 2.0} gives "1.5;  2;".
					w.write(sb.toString().trim() + "\n");
				} else {
					// Other rows go through string concatenation, so a null row is written as
					// "null".
					w.write(row + "\n");
				}
			}
			// Flushed but left open, so a later appendLines for the same file continues after
			// these rows.
			w.flush();
		} catch (IOException e) {
			LOG.error("could not write " + fileName, e);
		}
	}

	/** Appends the text to the file, opening it with the header if it is not open. */
	public static synchronized void appendLines(String[] header, String text, String dir, String fileName) {
		Writer w = writer(header, dir, fileName);
		if (w != null) {
			try {
				w.write(text);
				w.flush();
			} catch (IOException e) {
				LOG.error("could not write " + fileName, e);
			}
		}
	}

	/** Appends a line with the timestamp and all matrix values (row by row). */
	public static synchronized void writeMatrix(String[] header, double timestamp, Matrix matrix, String dir, String fileName) {
		StringBuilder sb = new StringBuilder(formatNumber(timestamp));
		if (matrix != null) {
			for (int r = 0; r < matrix.getRowDimension(); r++) {
				for (int c = 0; c < matrix.getColumnDimension(); c++) {
					sb.append(SEPARATOR).append(formatNumber(matrix.get(r, c)));
				}
			}
		}
		appendLines(header, sb.append('\n').toString(), dir, fileName);
	}

	public static synchronized void closeWriter(String dir, String fileName) {
		Writer w = WRITERS.remove(key(dir, fileName));
		if (w != null) {
			try {
				w.close();
			} catch (IOException e) {
				LOG.warn("could not close " + fileName, e);
			}
		}
	}

	private static Writer writer(String[] header, String dir, String fileName) {
		Writer w = WRITERS.get(key(dir, fileName));
		// Not synchronized itself; it is only called from the synchronized public methods.
		return w != null ? w : open(header, dir, fileName);
	}

	private static Writer open(String[] header, String dir, String fileName) {
		File directory = new File(dir);
		// An existing directory passes without mkdirs, while a path that exists as a plain file
		// fails both checks and the call gives up.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			LOG.error("could not create directory " + directory);
			return null;
		}
		try {
			// FileWriter without the append flag truncates an existing file and writes in the
			// platform default charset.
			Writer w = new FileWriter(new File(directory, fileName));
			// A null or empty header writes no header line.
			if (header != null && header.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < header.length; i++) {
					sb.append(i == 0 ? "" : SEPARATOR).append(header[i]);
				}
				w.write(sb.append('\n').toString());
			}
			// Registered only after the header is written, so a failed open leaves no entry in the
			// map.
			WRITERS.put(key(dir, fileName), w);
			return w;
		} catch (IOException e) {
			LOG.error("could not open " + fileName + " in " + dir, e);
			return null;
		}
	}

	private static String key(String dir, String fileName) {
		return new File(dir, fileName).getAbsolutePath();
	}
}
