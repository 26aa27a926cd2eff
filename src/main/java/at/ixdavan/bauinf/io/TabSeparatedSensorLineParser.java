/*
 * Turns one text line of sensor data into a PlayEntry. find splits the line on tabs, parses every
 * field as a double, hands the array to the SensorFactory and wraps the resulting SensorCommand
 * with its millisecond timestamp and the shared DataConsumer. The sensor must be set before find
 * is called, either through the two-argument constructor or through setSensor; otherwise every
 * line is logged as an error and yields null. Each instance keeps its own JitterMonitor, which
 * sees the timestamps of all accepted lines in the order find receives them.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.DataConsumer;
import at.ixdavan.bauinf.player.EntryResolver;
import at.ixdavan.bauinf.player.PlayEntry;
import at.ixdavan.bauinf.sensor.JitterMonitor;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorFactory;

import org.apache.log4j.Logger;

/**
 * Parses tab-separated sensor lines (',' accepted as decimal separator) into play entries.
 * Lines starting with {@link #COMMENT_PREFIX} are skipped.
 */
public class TabSeparatedSensorLineParser implements EntryResolver {

	public static final String COMMENT_PREFIX = "#";
	private static final Logger LOG = Logger.getLogger(TabSeparatedSensorLineParser.class);
	/**
	 * One monitor per parser instance, so the timestamps of two parsers are never checked against
	 * each other.
	 */
	private JitterMonitor timeTracker = new JitterMonitor();
	private DataConsumer sink;
	private SensorFactory sensor;

	/**
	 * initialize parser, but do NOT set measurement context!
	 * @param sink handler that receives and processes the newly read command tuple
	 */
	protected TabSeparatedSensorLineParser(DataConsumer sink) {
		this.sink = sink;
	}
	
	public TabSeparatedSensorLineParser(SensorFactory sensor, DataConsumer sink) {
		this.sensor = sensor;
		this.sink = sink;
	}

	protected void setSensor(SensorFactory sensor) {
		this.sensor = sensor;
	}
	
	/**
	 * Returns null for comment lines and for lines the sensor factory rejects. A non-numeric field
	 * throws NumberFormatException out of this method.
	 */
	@Override
	public PlayEntry find(String s) {
		PlayEntry result = null;
		if (!s.startsWith(COMMENT_PREFIX)) {
			// A comma is turned into a dot so that "1,5" parses as 1.5. Fields are split on tabs
			// only.
			final String[] fields = s.replace(',', '.').split("\t");
			double[] data = new double[fields.length];
			for (int i = 0; i < data.length; i++) {
				// An empty line or empty field throws NumberFormatException here, while
				// surrounding whitespace such as a trailing carriage return is ignored by
				// Double.parseDouble.
				data[i] = Double.parseDouble(fields[i]);
			}
			SensorCommand bean;
			try {
				bean = sensor.create(data);
			} catch (Exception e) {
				LOG.error("serious error", e);
				bean = null;
			}
			if (bean != null) {
				// Z is taken as seconds and rounded to milliseconds; for example, 1.2345 becomes
				// 1235.
				final long timestamp = Math.round(bean.getZ() * 1000);
				result = new PlayEntry(timestamp, bean, sink);
				// Every accepted timestamp is passed to the jitter monitor in line order.
				timeTracker.checkTimestamp(timestamp);
			}
		}
		return result;
	}
}
