/*
 * Runs one daemon thread per instance, started in the constructor, which takes batches from a
 * queue the agent hands out and passes them to consume. stop() sets the flag, interrupts the
 * blocking take and returns the queue to the agent. An exception from consume is logged and the
 * loop goes on.
 */
package at.ixdavan.bauinf.sensor;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public abstract class ChannelConsumer implements Runnable {

	private final static Logger LOG = Logger.getLogger(ChannelConsumer.class);

	private BlockingQueue<SensorCommand[]> queue = null;
	private boolean stopRequested = false;
	private final SensorSource agent;
	private Thread thread;

	public ChannelConsumer(final SensorSource agent) {
		this.agent = agent;
		this.queue = agent.createQueue();
		this.thread = new Thread(this, "Channel Consumer Thread: " + agent.getInfo());
		this.thread.setDaemon(true);
		this.thread.start();
	}

	public SensorSource getAgent() {
		return agent;
	}

	@Override
	public void run() {
		this.thread = Thread.currentThread();
		while (!this.stopRequested && (queue != null)) {
			try {
				SensorCommand[] data = this.queue.take();
				// Zero-length batches, which a flush of an empty agent buffer produces, are
				// skipped.
				if ((data != null) && (data.length > 0)) {
					consume(data);
				}

			} catch (InterruptedException e) {
				LOG.debug("interruption occured");

			} catch (Exception e) {
				LOG.error("Exception occured", e);
			}
		}

		releaseQueue();
	}

	public void stop() {
		this.stopRequested = true;
		if (thread != null) this.thread.interrupt();
		releaseQueue();
	}

	/**
	 * Synchronized and null-checked so that stop() and the end of run() give the queue back only
	 * once.
	 */
	private synchronized void releaseQueue() {
		if (this.queue != null) {
			this.agent.removeQueue(queue);
			this.queue = null;
		}
	}

	@Override
	public void finalize() {
		stop();
	}

	protected abstract void consume(SensorCommand[] data);
}
