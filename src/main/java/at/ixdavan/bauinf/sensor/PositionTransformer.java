/*
 * Turns sensor sample batches into positions on its own thread. run() registers a queue with the
 * source, passes each batch to the subclass's transform and publishes every resulting RawPosition.
 * stop() clears the running flag and interrupts the blocked take. run() then gives back and
 * empties the queue and tells listeners it has stopped.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.position.AbstractPositionSource;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public abstract class PositionTransformer extends AbstractPositionSource implements Runnable {

	private final static Logger LOG = Logger.getLogger(PositionTransformer.class);

	private Thread thread;
	private boolean running = true;

	private final ChannelProvider source;

	public PositionTransformer(final SensorSource... sources) {
		// Exactly one source is used directly; zero or several go to DataDistributor.
		if (sources.length == 1) {
			this.source = sources[0];
		} else {
			// several sources are combined into a single channel provider
			this.source = new DataDistributor(sources);
		}
	}

	@Override
	public void run() {
		this.thread = Thread.currentThread();
		// The queue exists only once this thread runs, so batches flushed before then aren't
		// received.
		BlockingQueue<SensorCommand[]> queue = source.createQueue();

		while (running) {
			try {
				SensorCommand[] batch = queue.take();
				LOG.debug("transformation thread received data");

				List<RawPosition> transformedData = transform(batch);
				if (transformedData.size() > 0) {
					publishAll(transformedData);
				}

			} catch (InterruptedException e) {
				// An interrupt after stop() is the normal way out of take; only an unexpected one
				// is logged.
				if (running) {
					LOG.warn("waiting for data should never be interrupted", e);
				}

			} catch (Exception e) {
				LOG.error("error while transforming data", e);
			}
		}

		source.removeQueue(queue);
		queue.clear();
		getListeners().notifyStopped();

		this.thread = null;
	}

	private void publishAll(final List<RawPosition> transformedData) {
		for (RawPosition positionData : transformedData) {
			publish(positionData);
		}
	}

	protected static final List<RawPosition> toRawPositions(final List<double[]> vectors) {
		List<RawPosition> result = new ArrayList<>();

		for (double[] vector : vectors) {
			// Each vector needs at least four entries, passed in order; a shorter one throws
			// ArrayIndexOutOfBoundsException.
			result.add(new RawPosition(vector[0], vector[1], vector[2], vector[3]));
		}

		return result;
	}

	@Override
	public void stop() {
		this.running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	public boolean isAvailable() {
		return true;
	}

	public boolean isReady() {
		return true;
	}

	protected Configuration loadProperties(final String provider, final String system) {
		// E.g. provider "Foo" and system "Bar" give "foo_bar.properties", looked up relative to
		// the concrete subclass's package.
		String fileName = provider.toLowerCase() + "_" + system.toLowerCase() + ".properties";
		return ConfigRegistry.loadConfig(getClass().getResourceAsStream(fileName), false);
	}

	protected abstract List<RawPosition> transform(SensorCommand[] rawData);
}
