/*
 * Reads recorded LPMS data lines. Until a line exactly matches "# CONFIGURATION_ID=<digits>",
 * lines are skipped and no entry is returned; then the number becomes a DataConfiguration whose
 * LpmsSample is handed to the parent parser, which handles every later line. toHeaderLines writes
 * that same marker, so its output can be read back.
 */
package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.io.TabSeparatedSensorLineParser;
import at.ixdavan.bauinf.player.DataConsumer;
import at.ixdavan.bauinf.player.PlayEntry;
import at.ixdavan.bauinf.sensor.lpms.data.DataElement;
import at.ixdavan.bauinf.sensor.lpms.stream.LpmsSample;
import at.ixdavan.bauinf.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LpmsHeaderReader extends TabSeparatedSensorLineParser {

	private static final String CONFIG_ID_PATTERN = "# CONFIGURATION_ID=(\\d+)";
	private static final int CONFIG_ID_GROUP = 1;

	private boolean headerParsed = false;
	private final Matcher configIdMatcher = Pattern.compile(CONFIG_ID_PATTERN).matcher("");

	public LpmsHeaderReader(DataConsumer consumer) {
		super(consumer);
	}

	@Override
	public PlayEntry find(String s) {
		if (headerParsed)
			return super.find(s);
		configIdMatcher.reset(s);
		// matches() needs the whole line to fit, so a leading space or trailing text leaves the
		// header unparsed, and digits beyond int range make parseInt throw.
		if (configIdMatcher.matches()) {
			String groupText = configIdMatcher.group(CONFIG_ID_GROUP);
			assert (groupText != null);
			int id = Integer.parseInt(groupText);
			DataConfiguration config = new DataConfiguration(id);
			super.setSensor(new LpmsSample(config));
			headerParsed = true;
		}
		// The marker line itself also yields null.
		return null;
	}

	public static List<String> toHeaderLines(DataConfiguration config) {
		List<String> lines = new ArrayList<String>();
		lines.add("# LPMS " + config.toString());
		lines.add("# CONFIGURATION_ID=" + config.typeMask);
		StringBuilder builder = new StringBuilder("# ");
		for (DataElement element : config.serializedElements) {
			String name = element.getColumnNames();
			assert (TextUtils.countMatches(name, "\\t") == element.getValueCount() - 1);
			builder.append(name);
			builder.append('\t');
		}
		// Drops the trailing tab; with no serialized elements it removes the space instead,
		// leaving "#".
		builder.setLength(builder.length() - 1);
		lines.add(builder.toString());
		return lines;
	}

}
