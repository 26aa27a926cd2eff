package at.ixdavan.bauinf.utils;

import org.apache.log4j.Logger;

public class ThreadUtils {

	private final static Logger logger = Logger.getLogger(ThreadUtils.class);

	/**
	 * Joins a thread and does not throw an InterruptedException if a thread is interrupted
	 * while waiting. In such a case the thread continues to wait for a normal termination of
	 * the thread that the method is called on.
	 */
	public static void joinUninterruptibly(final Thread thread) {
		// A null thread is ignored.
		if (thread != null) {
			boolean gotInterrupted = false;
			boolean gotTerminated = false;
			do {
				try {
					thread.join();
					gotTerminated = true;
				} catch (InterruptedException e) {
					logger.info("interrupted while joining thread " + thread);
					gotInterrupted = true;
				}
			} while (gotInterrupted && !gotTerminated);
		}
	}
}
