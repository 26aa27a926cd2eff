package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.io.TabSeparatedSensorLineParser;
import at.ixdavan.bauinf.player.DataConsumer;
import at.ixdavan.bauinf.player.PlayEntry;
import at.ixdavan.bauinf.sensor.xsens.command.MeasurementMessage;
import at.ixdavan.bauinf.sensor.xsens.data.DataElement;
import at.ixdavan.bauinf.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XsensFileReader extends TabSeparatedSensorLineParser {

	private static final String CONFIG_ID_PATTERN =  "# CONFIGURATION_ID=(\\d+)";
	private static final int GROUP_INDEX = 1;
	
	private boolean headerParsed = false;
	private final Matcher configMatcher = Pattern.compile(CONFIG_ID_PATTERN).matcher("");

	public XsensFileReader(DataConsumer target) {
		super(target);
	}

	@Override
	public PlayEntry find(String data) {
		PlayEntry result = null; 
		
		// Until the configuration line has been seen, every line returns null and is not parsed as
		// data.
		if(headerParsed) {
			result = super.find(data);
		} else {
			configMatcher.reset(data);
			// matches() needs the whole line to fit the pattern, so leading or trailing text means
			// the line is ignored.
			if(configMatcher.matches()) {
				String confId = configMatcher.group(GROUP_INDEX);
				assert confId != null;
				// The regex only admits digits, but a very long number still makes parseInt throw
				// NumberFormatException.
				int configId = Integer.parseInt(confId); 
				
				DataConfiguration dc = new DataConfiguration(configId);
				MeasurementMessage message = new MeasurementMessage(dc);
				super.setSensor(message);
				
				headerParsed = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Provides the header lines to be used in a new file which 
	 * is able to be read using this class.
	 * @param dc data configuration to write. the tab-separated 
	 *           values are retrieved from their DataElement 
	 *           instances.
	 * @return text lines ready for writing.
	 */
	public static List<String> headerLines(DataConfiguration dc) {
		List<String> lines = new ArrayList<String>();
		
		lines.add("# Xsens " + dc.toString());
		// The header must keep this exact format so that find() can read the configuration id
		// back.
		lines.add("# CONFIGURATION_ID=" + dc.typeMask);
		
		StringBuilder sb = new StringBuilder("# ");
		for(DataElement element: dc.orderedElements) {
			String desc = element.getDescription();
			// Each element's description must hold one tab-separated name per value, so the header
			// columns line up with the data.
			assert TextUtils.countMatches(desc, "\\t") == element.getSize() - 1;
			
			sb.append(desc);
			sb.append('\t');
		}
		
		/* remove trailing tab and add the line with header names */
		sb.setLength(sb.length()-1);
		lines.add(sb.toString());
		
		return lines;
	}

}
