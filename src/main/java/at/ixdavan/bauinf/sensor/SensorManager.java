package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.io.FileUtils;
import at.ixdavan.bauinf.io.SensorDataSink;
import at.ixdavan.bauinf.io.SensorLogger;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.ObserverList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Maintains a list of sensors that have been activated and may read data from
 * them.
 */
public class SensorManager
{
	public static final int IMU_SAMPLE_THRESHOLD = ConfigRegistry.getConfig("General").getInt("imu_samples_to_process_threshold", 50);

	private static final Logger LOGGER = Logger.getLogger(SensorManager.class);

	public enum SensorEvent
	{
	    SENSOR_ADDED,
	    SENSOR_STOPPED
	}

	private SensorLogger sampleFile;
	private Hashtable<SensorId, AgentOutput> activeSensors = new Hashtable<SensorId, AgentOutput>();
	private final ObserverList<SensorManagerListener> listeners;

	/**
	 * Create a new sensor manager instance.
	 */
	public SensorManager()
	{
		SensorEventDispatcher dispatcher = new SensorEventDispatcher();
		listeners = new ObserverList<SensorManagerListener>(dispatcher);
	}

	/**
	 * Add a listener that will be notified about sensor events.
	 *
	 * @param listener The listener.
	 */
	public void addListener(SensorManagerListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Remove a sensor listener.
	 *
	 * @param listener The listener.
	 */
	public void removeListener(SensorManagerListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Add the given sensor to the active sensor set.
	 *
	 * @param sensor The sensor that will supply the data.
	 */
	private void registerSensor(SensorSource sensor, SensorDataSink writer)
	{
		AgentOutput output = new AgentOutput(sensor, writer);
		// The earlier agent under the same id is replaced without being stopped.
		activeSensors.put(sensor.getInfo(), output);

		listeners.dispatch(this, SensorEvent.SENSOR_ADDED, sensor.getInfo());

		LOGGER.debug("sensor added: " + sensor.getInfo());
	}

	/**
	 * Disconnect the given sensor from the manager.
	 *
	 * @param sensorId The unique identifier of the sensor to be disconnected.
	 */
	public void stopSensor(SensorId sensorId)
	{
		// Removing first makes repeated calls harmless: only the first one stops the agent and
		// notifies listeners.
		AgentOutput output = activeSensors.remove(sensorId);
		if (output != null) {
			output.agent.stop();
			if (output.writer != null) {
				output.writer.remove(sensorId);
			}
			listeners.dispatch(this, SensorEvent.SENSOR_STOPPED, sensorId);
		}
	}

	/**
	 * Get the the keys of all sensor readers of the specified type.
	 *
	 * @param types The type of the sensor reader to be returned.  If no type is
	 * specified, all sensor keys are returned.
	 * @return A list of sensor keys or an empty list if no reader could be found.
	 */
	public List<SensorId> getSensorKeys(SensorType... types)
	{
		List<SensorId> ids = new ArrayList<SensorId>(activeSensors.keySet());
		// An empty type list means no filtering at all.
		if (types.length > 0) {
			List<SensorId> filtered = new ArrayList<SensorId>();
			Set<SensorType> set = new HashSet<SensorType>(Arrays.asList(types));
			for (SensorId id: ids) {
				if (set.contains(id.type)) {
					filtered.add(id);
				}
			}
			ids = filtered;
		}
		return ids;
	}

	/**
	 * Get the sensor with the given identifier.
	 *
	 * @param sensorId The identifier of a sensor.
	 * @return The sensor or <code>null</code> if no sensor with the given
	 * identifier is currently managed.
	 */
	public SensorSource getSensor(SensorId sensorId)
	{
		AgentOutput output = activeSensors.get(sensorId);
		return (output != null) ? output.agent : null;
	}

	/**
	 * Get the sensor readers of the specified type.
	 *
	 * @param types The type of the sensor reader to be returned.  If no type is
	 * specified, all sensors are returned.
	 * @return A list of sensors or an empty list if no reader could be found.
	 */
	public List<SensorSource> getSensors(SensorType... types)
	{
		List<SensorId> keys = getSensorKeys(types);
		List<SensorSource> sensors = new ArrayList<SensorSource>();
		for (SensorId key: keys) {
			// A sensor stopped after the keys were read gives a null entry here.
			sensors.add(getSensor(key));
		}
		return sensors;
	}

	/**
	 * Runs only if the garbage collector finalizes the manager; call dispose() for a defined
	 * shutdown.
	 */
	@Override
	public void finalize()
	{
		stopAllSensors();
	}

	/**
	 * Stops all managed sensors.
	 */
	public void stopAllSensors()
	{
		List<SensorId> sensorIds = getSensorKeys(); // get all
		for (SensorId id: sensorIds) {
			stopSensor(id);
		}

		closeSampleFile();
	}

	/**
	 * Stops all sensors and removes all listeners.
	 */
	public void dispose()
	{
		stopAllSensors();
		listeners.clear();
	}

	public enum SampleFileState
	{
		UNINITIALIZED,
		INITIALIZED,
		LOGGING
	}

	public SampleFileState getSampleFileState()
	{
		SampleFileState result = SampleFileState.UNINITIALIZED;
		if (sampleFile != null) {
			// A finished logger is expected to have been nulled by closeSampleFile first.
			assert !sampleFile.isFinished();
			result = (sampleFile.isStarted() ? SampleFileState.LOGGING : SampleFileState.INITIALIZED);
		}

		return result;
	}

	public void initSampleFile()
	{
		if (getSampleFileState() != SampleFileState.UNINITIALIZED) {
			throw new IllegalStateException("Cannot init new file while old is still active.");
		}
		sampleFile = new SensorLogger();
	}

	public void startLogging()
	{
		// Calling this again on a started file does nothing; only a missing or finished file
		// throws.
		if (sampleFile != null && !sampleFile.isStarted()) {
			sampleFile.start();
		} else {
			if (sampleFile == null || sampleFile.isFinished()) {
				throw new IllegalStateException("Cannot start logging uninitialized or closed file");
			}
		}
	}

	public void flushSensors()
	{
		synchronized (activeSensors) {
			for (AgentOutput output: activeSensors.values()) {
				output.agent.flush();
			}
		}
	}

	public void closeSampleFile()
	{
		if (sampleFile != null) {
			sampleFile.removeAllSensors();
			sampleFile = null;
		}
	}

	public final static File getSampleFile(String prefix)
	{
		final File dir = ConfigRegistry.getConfig("General").getFile("sensor_sample_output_dir", "<user.home>");
		if (FileUtils.ensureDirectory(dir)) {
			LOGGER.info("missing directory for sample files created: " + dir);
		}
		return FileUtils.createTimestampedFile(dir, prefix, "txt");
	}

	/**
	 * Start the given sensor information object's agent and register it.
	 *
	 * @param agentInfo   The agent information.
	 * @param writeToFile If set to <code>true</code>, data read from the sensor
	 *                    is also written to a sample output file.
	 *
	 * @return The agent of the given information object.
	 */
	public SensorSource startSensor(SensorAgentInfo agentInfo, boolean writeToFile)
	{
		if (agentInfo.isActive()) {
			AbstractSensorAgent agent = agentInfo.getAgent();
			if (writeToFile) {
				// writeToFile needs initSampleFile called first and logging not yet started, but
				// this is checked only with assertions on.
				assert getSampleFileState() == SensorManager.SampleFileState.INITIALIZED;
				sampleFile.write(agent.getInfo(), agentInfo.getDetails());
				agent.setWriter(sampleFile);
			}
			registerSensor(agent, writeToFile ? sampleFile : null);
		}
		return agentInfo.getAgent();
	}

	/**
	 * Start the sensor gathering.
	 */
	public static void startGatheringThread(AbstractSensorAgent agent)
	{
		if (agent != null) {
			Thread sensorThread = new Thread(agent, "Sensor Data Gathering Thread " + agent.getInfo());
			sensorThread.setPriority(sensorThread.getThreadGroup().getMaxPriority());
			// daemon thread, does not keep the VM alive
			sensorThread.setDaemon(true);
			sensorThread.start();
		}
	}

	public SensorLoader loadSensorFile(File sensorFile, SensorType sensorType)
	{
		SensorLoader loader = new SensorLoader(sensorFile, sensorType, this);
		// Returns null when no player exists or no sensors were loaded; nothing is registered
		// then.
		if (loader.getPlayer() == null || loader.getSensors().size() <= 0) {
			loader = null;
		} else {
			for (SensorSource sensor: loader.getSensors()) {
				registerSensor(sensor, null);
			}
		}

		return loader;
	}
}
