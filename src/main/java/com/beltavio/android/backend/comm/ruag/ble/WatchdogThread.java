package com.beltavio.android.backend.comm.ruag.ble;

/**
 * This class is a thread that triggers the delayed processing of the BLE operation queue.
 */
class WatchdogThread extends Thread {

	/**
	 * Shared with ProxyDelegate and the operation classes; this thread reads its queue and calls
	 * processNextOperation.
	 */
	final IsuProxy proxy;

	private final long timeout;

	private boolean stopRequested = false;

	/**
	 * The constructor.
	 *
	 * @param proxy
	 * @param timeout
	 */
	public WatchdogThread(final IsuProxy proxy, final long timeout) {
		super("ongoingOp watchdog");
		// Daemon, so this thread never keeps the process alive on its own.
		super.setDaemon(true);
		this.proxy = proxy;
		this.timeout = timeout;
	}

	/**
	 * Runs the thread.
	 */
	@Override
	public void run() {
		long lastProcessing = System.currentTimeMillis() - timeout - 1;
		while (!stopRequested) {
			try {
				long now = System.currentTimeMillis();
				long sleepDuration = timeout - (now - lastProcessing);
				if (sleepDuration <= 0) {
					if (proxy.operationQueue.size() > 0) {
						proxy.processNextOperation();
					}
					lastProcessing = now;
					sleepDuration = timeout;
				}
				Thread.sleep(sleepDuration);
			} catch (InterruptedException ex) {
				// An interrupt only ends the current sleep; the loop runs on until cancel has set
				// stopRequested.
				IsuProxy.LOG.trace("Watchdog has been interrupted", ex);
			}
		}
	}

	/**
	 * Signals   the termination of the Thread.
	 */
	public void cancel() {
		stopRequested = true;
		// Interrupting wakes a pending sleep so the loop rechecks stopRequested without waiting
		// out the timeout.
		super.interrupt();
	}
}
