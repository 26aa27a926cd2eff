/*
 * Parses a tab-separated sensor recording. Lines are skipped until a "# CONFIGURATION_ID=<n>" line
 * appears; n then builds a DataConfig, and a YeiSample with that layout becomes the parser's
 * sensor. After that, every line goes to the base parser. toHeaderLines writes the matching
 * header, including that ID line, so files it starts can be read back.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.io.TabSeparatedSensorLineParser;
import at.ixdavan.bauinf.player.DataConsumer;
import at.ixdavan.bauinf.player.PlayEntry;
import at.ixdavan.bauinf.sensor.yei.protocol.YeiSample;
import at.ixdavan.bauinf.sensor.yei.data.DataElement;
import at.ixdavan.bauinf.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YeiHeaderReader extends TabSeparatedSensorLineParser {

	private static final String CONFIGURATION_ID_PATTERN = "# CONFIGURATION_ID=(\\d+)";
	private static final int CONFIGURATION_ID_GROUP = 1;

	private boolean configurationFound = false;
	private final Matcher configMatcher = Pattern.compile(CONFIGURATION_ID_PATTERN).matcher("");

	public YeiHeaderReader(DataConsumer consumer) {
		super(consumer);
	}

	@Override
	public PlayEntry find(String line) {
		// until the configuration line of the file is found, look for it and
		// create a sample object for this layout
		if (configurationFound == false) {
			// One matcher is reused for every line; matches() needs the whole line to fit, so
			// leading text or trailing spaces fail.
			configMatcher.reset(line);
			if (configMatcher.matches()) {
				String rawid = configMatcher.group(CONFIGURATION_ID_GROUP);
				assert rawid != null;
				int id = Integer.parseInt(rawid);
				final DataConfig conf = new DataConfig(id);
				super.setSensor(new YeiSample(conf));
				configurationFound = true;
			}

			// The configuration line and every line before it yield no entry.
			return null;
		}
		else {
			return super.find(line);
		}
	}

	public static List<String> toHeaderLines(DataConfig conf) {
		List<String> result = new ArrayList<String>();

		// log intro
		// and translation in human readable form
		result.add("# Yei 3Space Sensor " + conf.toString());
		// This line must fit CONFIGURATION_ID_PATTERN for find to restore the layout.
		result.add("# CONFIGURATION_ID=" + conf.flagMask);

		// print out header
		StringBuilder header = new StringBuilder();
		header.append("# ");
		for (DataElement sub : conf.fileOrderElements) {
			final String subHeader = sub.getHeader();
			assert TextUtils.countMatches(subHeader, "\\t") == sub.getSize() - 1;
			header.append(subHeader);
			header.append('\t');
		}
		// Drops the trailing tab; with no elements it drops the space instead, leaving "#".
		header.setLength(header.length() - 1);
		result.add(header.toString());

		return result;
	}
}
