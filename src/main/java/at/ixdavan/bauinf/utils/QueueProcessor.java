/*
 * Hands queued entries, one at a time and in FIFO order, to subclass code on a single daemon
 * thread. Any thread may call enqueue; the worker blocks on take and passes each entry through
 * onAdd, process and processUpdate, so a subclass can override at whichever level it needs. stop
 * puts a private marker behind the entries already queued, so those are handled first; the worker
 * then discards the rest and calls onShutdown. Once stopped, an instance neither restarts nor
 * accepts entries.
 */
package at.ixdavan.bauinf.utils;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Worker queue: entries given to {@link #enqueue(Object)} (or {@link #post(Object)}) are handed
 * one by one, in order, to {@link #onAdd(Object)} on the queue's own thread. The thread runs from
 * {@link #start(String)} (or one of the naming methods, which start it too) until {@link #stop()}.
 *
 * @param <E> type of the queued entries
 */
public abstract class QueueProcessor<E> {
	private static final Logger LOGGER = Logger.getLogger(QueueProcessor.class);

	/**
	 * Typed as Object so that stopMark can share the queue with entries of type E; processQueue
	 * casts entries back.
	 */
	private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
	/** marks the end of the queue for the worker thread */
	private final Object stopMark = new Object();
	private Thread thread;
	/**
	 * True from start until stop; stop uses it to decide whether a marker is needed.
	 */
	private volatile boolean running;
	/**
	 * Set only by stop and never reset, which blocks both a later start and any further enqueue.
	 */
	private volatile boolean stopped;

	/**
	 * Starts the worker thread with the given name. Does nothing if it runs already or was stopped.
	 */
	public synchronized void start(String name) {
		if (thread != null || stopped) {
			return;
		}
		running = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				processQueue();
			}
		}, name);
		// A daemon thread does not keep the JVM alive, so entries still queued at exit are not
		// handled.
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts the worker thread under the given name. @return this instance */
	public QueueProcessor<E> setName(String name) {
		start(name);
		return this;
	}

	public QueueProcessor<E> setThreadName(String name) {
		return setName(name);
	}

	public QueueProcessor<E> withName(String name) {
		return setName(name);
	}

	/**
	 * Queues the entry for the worker thread (entries queued before the start wait for it);
	 * entries queued after {@link #stop()} are dropped.
	 */
	public void enqueue(E entry) {
		// LinkedBlockingQueue rejects null with an exception, so null entries are dropped here
		// instead.
		if (entry != null && !stopped) {
			queue.add(entry);
		}
	}

	protected void post(E entry) {
		enqueue(entry);
	}

	/** Drops all queued entries that have not been handed on yet and calls {@link #onClear()}. */
	public void clear() {
		queue.clear();
		onClear();
	}

	/**
	 * Stops the worker thread after the entries queued so far; waits for it at most 5 seconds.
	 */
	public void stop() {
		Thread t;
		synchronized (this) {
			t = thread;
			stopped = true;
			// No worker was ever started, so there is nothing to mark; pending entries are
			// discarded at once.
			if (!running) {
				queue.clear();
				return;
			}
			running = false;
			queue.add(stopMark);
		}
		// Joining its own thread would make stop, called from onAdd, sit out the full timeout, so
		// that case returns at once.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void shutdown() {
		stop();
	}

	@SuppressWarnings("unchecked")
	private void processQueue() {
		try {
			while (true) {
				Object entry = queue.take();
				if (entry == stopMark) {
					break;
				}
				try {
					onAdd((E) entry);
				} catch (RuntimeException e) {
					LOGGER.error("processing of queued entry failed: " + entry, e);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// Entries still queued after the marker or an interrupt are discarded before
			// onShutdown runs on this thread.
			queue.clear();
			onShutdown();
		}
	}

	/** Handles one entry on the worker thread; by default hands it to {@link #process(Object)}. */
	protected void onAdd(E entry) {
		process(entry);
	}

	/** by default hands the entry to {@link #processUpdate(Object)} */
	protected void process(E entry) {
		processUpdate(entry);
	}

	protected void processUpdate(E entry) {
	}

	/** Called on {@link #clear()}; by default calls {@link #clearDevices()}. */
	protected void onClear() {
		clearDevices();
	}

	protected void clearDevices() {
	}

	/** Called on the worker thread when it ends. */
	protected void onShutdown() {
	}
}
