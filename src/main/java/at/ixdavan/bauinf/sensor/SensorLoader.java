/*
 * Builds a Player, and the sample sources it feeds, from a recorded file. The constructor takes
 * one of two paths. A file accepted by SensorSampleFileFilter is read as a multi-sensor log, where
 * each recorded sensor gets its own SampleBroadcaster and an EntryResolver chosen by sensor type.
 * Any other file is parsed as a single sensor of the given type. Both paths end in a Player over
 * the parsed entries, and the constructor then attaches a PlayerFinishListener so the sources are
 * stopped when playback ends.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.io.PositionFileLoader;
import at.ixdavan.bauinf.io.SensorLineParser;
import at.ixdavan.bauinf.io.TabSeparatedSensorLineParser;
import at.ixdavan.bauinf.io.SensorLogFile;
import at.ixdavan.bauinf.io.SensorSampleFileFilter;
import at.ixdavan.bauinf.player.DataConsumer;
import at.ixdavan.bauinf.player.EntryResolver;
import at.ixdavan.bauinf.player.PlayEntry;
import at.ixdavan.bauinf.player.Player;
import at.ixdavan.bauinf.player.SampleBroadcaster;
import at.ixdavan.bauinf.sensor.android.SensorSample;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd;
import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2IMUCmd;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainSample;
import at.ixdavan.bauinf.sensor.pressure.BarometerSample;
import at.ixdavan.bauinf.sensor.lpms.DataConfiguration;
import at.ixdavan.bauinf.sensor.lpms.stream.LpmsSample;
import at.ixdavan.bauinf.sensor.ublox.UbloxDataWriter;
import at.ixdavan.bauinf.sensor.xsens.XsensFileReader;
import at.ixdavan.bauinf.sensor.xsens.command.MeasurementMessage;
import at.ixdavan.bauinf.sensor.yei.DataConfig;
import at.ixdavan.bauinf.sensor.yei.protocol.YeiSample;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SensorLoader {
	/**
	 * loadSampleFile compares logFile.getStartTime() against this epoch-millisecond value to
	 * decide whether old GPS logs need the older parser mode.
	 */
	private static final long cutoffMillis = 1373328000000l; //July 9 2013, 0:00 UTC
	private static final Logger LOG = Logger.getLogger(SensorLoader.class);
	/**
	 * Starts empty; loadSampleFile swaps in a new list only after the whole log was read.
	 */
	private List<SensorSource> sensors;
	private Player player;
	
	public SensorLoader(File sourceFile, SensorType fileType, SensorManager sensorManager) {
		sensors = new ArrayList<SensorSource>();
		// Stays null when the sample log cannot be read, which also skips listener registration
		// below.
		player = null;
		if (new SensorSampleFileFilter().accept(sourceFile)) {
			loadSampleFile(sourceFile);
		}
		else {
			openSingleSensorFile(sourceFile, fileType);
		}
		// Registered only after loading, so the listener receives the final sensors list,
		// including the one swapped in by loadSampleFile rather than the initial empty one.
		if (player != null) {
			player.addListener(new PlayerFinishListener(sensorManager, player, sensors));
		}
	}

	public List<SensorSource> getSensors() {
		return sensors;
	}
	
	public Player getPlayer() {
		return player;
	}

	private void openSingleSensorFile(File sourceFile, SensorType fileType) {
		// The fixed name "file" means a single-file load yields exactly one source.
		SensorId id = new SensorId(fileType, "file");
		SampleBroadcaster parserBc = new SampleBroadcaster(id);
		// Added before parsing, because this broadcaster is the consumer handed to the reader
		// built by createSensorReader.
		this.sensors.add(parserBc);
		List<PlayEntry> entries = PositionFileLoader.parsePositions(sourceFile, 
				createSensorReader(fileType, parserBc));
		player = new Player(entries);
	}
	
	/**
	 * The log's own sensor ids key the resolver map, while the broadcasters get ids prefixed with
	 * "file_". For example, sensor "3" is replayed as "file_3".
	 */
	private void loadSampleFile(File sampleFile) {
		// Any RuntimeException from opening or reading is logged and swallowed; sensors and player
		// then keep their initial empty list and null.
		try {
			SensorLogFile logFile = SensorLogFile.openForRead(sampleFile, true);
			Map<SensorId,EntryResolver> resolverMap = new HashMap<SensorId, EntryResolver>();
			List<SensorSource> detectedSensors = new ArrayList<SensorSource>();
			for (SensorId origId : logFile.getSensors()) {
				SensorId fileId = new SensorId(origId.type, "file_" + origId.sensorId);
				SampleBroadcaster bc = new SampleBroadcaster(fileId);
				detectedSensors.add(bc);
				final EnumSet<SensorType> oldTypes = EnumSet
						.of(SensorType.VILIV_GPS, SensorType.EKING_MI15_GPS,
								SensorType.GT750GPS);
				final EntryResolver resolver;
				// Only the three GPS types in oldTypes get SensorLineParser with its flag set to
				// true, and only when the log started before cutoffMillis. Later logs of those
				// types reach createSensorReader, which builds the same parser with false.
				if( logFile.getStartTime() < cutoffMillis
						&& oldTypes.contains(fileId.type) ) {
					// GPS recordings made before the cutoff date
					resolver = new SensorLineParser(bc, true); 
				} else {
					resolver = this.createSensorReader(fileId.type, bc);
				}
				resolverMap.put(origId, resolver);
			}
			// Entries are resolved through resolverMap, keyed by the original ids from getSensors,
			// so every listed sensor has an entry there.
			List<PlayEntry> es = logFile.readAll(resolverMap);
			sensors = detectedSensors;
			player = new Player(es);
		} catch (RuntimeException e) {
			// openForRead gives null for a file it cannot read
			LOG.error("could not open sample file: " + sampleFile, e);
		}
	}

	/**
	 * Most types go through TabSeparatedSensorLineParser with a prototype SensorFactory sample for
	 * that device. The Xsens MTG, MTi and MTi300 types use XsensFileReader, the three GPS types
	 * use SensorLineParser with its flag false, and UBLOX_MAX7 uses UbloxDataWriter.
	 */
	private EntryResolver createSensorReader(SensorType type, DataConsumer dc) {
		EntryResolver ret = null;
		final SensorFactory f;
		switch (type) {
		case MICROSTRAIN:
			ret = new TabSeparatedSensorLineParser(new MicroStrainSample(), dc);
			break;
		case XSENS_MTG:
		case XSENS_MTI:
		case XSENS_MTI300:
			ret = new XsensFileReader(dc);
			break;
		case YEI_3SPACE_BT: 
			ret = new TabSeparatedSensorLineParser(new YeiSample(new DataConfig(DataConfig.DEFAULT_CONFIG)), dc);
			break;
		case LPMS_B_BT: 
			f = new LpmsSample(new DataConfiguration(DataConfiguration.MINIMAL_CONFIG));
			ret = new TabSeparatedSensorLineParser(f, dc);
			break;
		case XSENS_MTW:
			f = new MeasurementMessage(new at.ixdavan.bauinf.sensor.xsens.DataConfiguration(
				at.ixdavan.bauinf.sensor.xsens.DataConfiguration.standardConfig ));
			ret = new TabSeparatedSensorLineParser(f, dc);
			break;
		case ANDROID: 
			ret = new TabSeparatedSensorLineParser(new SensorSample(), dc);
			break;
		case GT750GPS:
		case VILIV_GPS:
		case EKING_MI15_GPS:
			ret = new SensorLineParser(dc,false);
			break;
		case MEMSENSE: 
			ret = new TabSeparatedSensorLineParser(new MemSenseWirelessIMUCmd(), dc);
			break;
		case MEMSENSE_W2: 
			ret = new TabSeparatedSensorLineParser(new MemsenseW2IMUCmd(), dc);
			break;
		case BAROMETER: 
			ret = new TabSeparatedSensorLineParser(new BarometerSample(), dc);
			break;
		case UBLOX_MAX7: 
			ret = new UbloxDataWriter(dc);
			break;
		// Types without a case are logged and yield null, which callers pass on unchanged as the
		// resolver.
		default:
			LOG.error("unknown sensor: " + type);
		}
		return ret;
	}
}
