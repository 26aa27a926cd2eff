/*
 * Base for sensor agents: each processReading call filters and converts a copy of the command.
 * Once the agent is resumed, the sample goes as formatted text to an optional writer and into a
 * buffer. The buffer is passed as one array to every consumer queue when it reaches bufferSize.
 * Consumers come and go through createQueue and removeQueue, and stop marks the agent stopped
 * before calling the subclass's shutdown. Where both locks are held, this agent's monitor is
 * always taken before the consumer list's.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.io.SensorDataSink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public abstract class AbstractSensorAgent implements SensorSource, Runnable {

	private final static Logger LOG = Logger.getLogger(AbstractSensorAgent.class);

	private SensorDataSink writer;
	private boolean running = true;
	/**
	 * Starts true, so readings are taken but thrown away until resume() is called.
	 */
	private boolean paused = true;
	private SensorCommand[] lastBatch = null;
	private SensorCommand current = null;
	/**
	 * One queue per consumer, guarded by the list's own monitor.
	 */
	private List<BlockingQueue<SensorCommand[]>> consumers = new ArrayList<BlockingQueue<SensorCommand[]>>();
	private boolean firstRead = true; 		// set to false after first read

	protected final SensorDataFilter filter;

	private final SensorId sensorId;

	private SensorCommand command;

	private final DataFormatter processor;

	// the number of samples that are passed to the consumers at once
	private final int bufferSize;

	// all buffered samples, they will be passed to the consumers when the buffer is full
	private final ArrayList<SensorCommand> buffer;

	public AbstractSensorAgent(final SensorDataFilter datafilter, final SensorId id, final SensorCommand command,
			final DataFormatter processor, int bufferSize) {

		LOG.trace("enter AbstractSensorAgent");

		this.filter = datafilter;
		this.sensorId = id;
		this.command = command;
		this.processor = processor;
		this.bufferSize = bufferSize;

		this.buffer = new ArrayList<>(bufferSize);

		LOG.trace("leave AbstractSensorAgent");
	}

	public void setWriter(final SensorDataSink writer) {
		this.writer = writer;
	}

	protected final boolean isRunning() {
		return running;
	}

	/**
	 * Replaces the command used by later readings and returns the previous one so the caller can
	 * put it back.
	 */
	protected final SensorCommand swapCommand(SensorCommand command) {
		SensorCommand oldCommand = this.command;
		this.command = command;
		return oldCommand;
	}

	@Override
	public BlockingQueue<SensorCommand[]> createQueue() {
		BlockingQueue<SensorCommand[]> queue = new LinkedBlockingQueue<>();
		synchronized (consumers) {
			consumers.add(queue);
		}
		return queue;
	}

	@Override
	public SensorId getInfo() {
		return sensorId;
	}

	/**
	 * Reads one sample with the current command, converts it and passes it to the writer and the consumers.
	 */
	protected void processReading() {
		if (command != null) {        // command may be null
			// Each reading works on the object returned by copy(), so filtering and conversion
			// don't act on the stored command.
			current = this.command.copy();

			filter.accept(current);
			if (current.getRunning()) {
				current = this.processor.convert(current);
			} else {
				// On its first reading a ContinuousAgent drops a failed command without an error
				// log; later failures are logged.
				if (firstRead && (this instanceof ContinuousAgent)) {
					// read data needs to be ignored here
				} else {
					LOG.error("command not executed successfully => discard it");
				}
			}
			firstRead = false;

			if (!paused && current.getRunning()) {
				if (writer != null) {
					final String formattedSample = this.processor.format(current);
					writer.write(sensorId, formattedSample);
				}

				synchronized (this) {
					buffer.add(current);

					// The sample that brings the buffer to bufferSize triggers the flush, e.g.
					// with bufferSize 10 every tenth sample; 0 or 1 flushes each sample.
					if (buffer.size() >= bufferSize) {
						flushBuffer(buffer);
					}
				}
			} else {
				LOG.debug("read data from sensor but discarded");
			}
		}
	}

	private void flushBuffer(final List<SensorCommand> buffer) {
		// The same array instance is handed to every queue, and an empty buffer yields a
		// zero-length array.
		lastBatch = buffer.toArray(new SensorCommand[buffer.size()]);
		buffer.clear();

		synchronized (consumers) {
			for (BlockingQueue<SensorCommand[]> queue : consumers) {
				if (queue.size() > 5) {
					LOG.warn("channel " + queue + " has more than 5 unconsumed data elements");
				}
				queue.add(lastBatch);
			}
		}

		LOG.debug("added data to consumer channels, data size = " + lastBatch.length);
	}

	public SensorCommand getCommand() {
		return command;
	}

	@Override
	public void stop() {
		this.running = false;
		shutdown();
	}

	protected abstract void shutdown();

	@Override
	public void resume() {
		if (!running) {
			throw new IllegalStateException("this sensor agent has already been stopped");
		}
		this.paused = false;
	}

	@Override
	public synchronized void removeQueue(BlockingQueue<SensorCommand[]> queue) {
		synchronized (consumers) {
			consumers.remove(queue);
		}
	}

	@Override
	public synchronized void flush() {
		flushBuffer(buffer);
	}

	/**
	 * Expects stop() to have run: sends leftover samples, drops all consumer queues, removes this
	 * sensor from the writer and resets the filter.
	 */
	protected synchronized void cleanup() {
		assert (running == false);
		flushBuffer(buffer);

		synchronized (consumers) {
			consumers.clear();
		}

		if (writer != null) writer.remove(this.sensorId);
		filter.reset();
	}

	@Override
	protected void finalize() {
		cleanup();
	}
}
