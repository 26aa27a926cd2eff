package com.beltavio.android.backend.plan;

import at.ixdavan.bauinf.io.IpsParser;
import at.ixdavan.bauinf.model.ips.RegionNode;

import com.beltavio.android.backend.utils.AppHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlanCache {
	private static PlanCache instance = new PlanCache();

	private static Map<Integer, Integer> resourceIds = new HashMap<Integer, Integer>();

	/**
	 * Shared across threads. Access is guarded by synchronizing on instance only inside parsePlan.
	 */
	private static Map<Integer, RegionNode> plans = new HashMap<Integer, RegionNode>();

	private static Map<Integer, Thread> loadingThreads = new HashMap<Integer, Thread>();

	/**
	 * Runs preloadAll with at most five plans parsed at once.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(5);
	private PlanCache() {
		
	}

	/**
	 * Returns the resource ids of the plans that should be preloaded
	 */
	private static Integer[] getPlanResourceIds() {
		return null;
	}

	/**
	 * Gets the resource names of the plans
	 */
	public static String[] getPlanNames() {
		// getPlanResourceIds returns null here, so this and preloadAll throw NullPointerException
		// when called.
		Integer[] planResourceIDs = getPlanResourceIds();
		String[] resourceNames = new String[planResourceIDs.length];
		for (int i = 0; i < planResourceIDs.length; ++i) {
			resourceNames[i] = AppHelper.getContext().getResources()
					.getResourceEntryName(planResourceIDs[i]);
			// Maps list position to resource id; loadPlan looks plans up by this position, so
			// getPlanNames must run before loadPlan.
			resourceIds.put(i, planResourceIDs[i]);
		}
		return resourceNames;
	}

	/**
	 * Preloads and parses all plans in the background
	 */
	public static void preloadAll() {
		Integer[] planResourceIDs = getPlanResourceIds();
		for (int planResourceID : planResourceIDs) {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					preload(planResourceID);
				}
			});

		}

	}

	/**
	 * Preloads a plan with a given ID
	 * 
	 * @param planID
	 *            The id of the plan to preload
	 */
	protected static void preload(Integer planID) {
		if (planID != null) {
			// A plan already being loaded by another thread is waited for, not parsed twice. The
			// waiter returns without parsing, whether the wait completes or is interrupted.
			Thread loadingThread;
			synchronized (instance) {
				loadingThread = loadingThreads.get(planID);
				if (loadingThread == null) {
					// Registers this thread as the loader. The check and put run under the lock,
					// so only one thread registers; parsePlan still keeps the first result.
					loadingThreads.put(planID, Thread.currentThread());
				}
			}
			if (loadingThread != null) {
				loadingThread.setPriority(Thread.MAX_PRIORITY);
				if (loadingThread != Thread.currentThread()) {
					try {
						AppHelper.showToast(formatLog("Waiting for preLoading Thread (ID "
								+ loadingThread.getId() + ") to complete"));
						synchronized (instance) {
							while (loadingThreads.get(planID) == loadingThread) {
								instance.wait();
							}
						}
						AppHelper.showToast(formatLog("preLoading Thread (ID "
								+ loadingThread.getId() + ") completed"));
					} catch (InterruptedException e) {
						AppHelper.showToast(formatLog("Waiting for preLoading Thread (ID "
								+ loadingThread.getId() + ") interrupted"));
					}
					return;
				}
			}
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			parsePlan(planID);
		}
	}

	private static String formatLog(String message) {
		return "ThreadID " + Thread.currentThread().getId() + ": " + message
				+ "\n";
	}

	/**
	 * Loads a plan, if necessary it preloads it
	 * 
	 * @param i
	 *            Preloads plan at specific position
	 */
	public static RegionNode loadPlan(Integer i) {

		// An unknown position gives a null key, which preload ignores, so the method then returns
		// null.
		Integer key = resourceIds.get(i);
		Thread t = new Thread() {
			@Override
			public void run() {

				preload(key);

			}
		};
		// Runs preload on a fresh thread and blocks until it ends, so the call is synchronous for
		// the caller.
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

		return plans.get(key);

	}

	/**
	 * Parses the plan from the raw resource with the given id and caches it
	 * 
	 * @param path
	 *            the resource id of the plan
	 */
	private static void parsePlan(Integer path) {
		synchronized (instance) {
			if (plans.containsKey(path)) {
				AppHelper.showToast(formatLog("Plan "
						+ AppHelper.getResourceEntryName(path)
						+ " already preloaded."));
				loadingThreads.remove(path);
				instance.notifyAll();
				return;
			}
		}
		InputStream is;
		try {
			is = AppHelper.openRawResource(path);

			AppHelper.showToast(formatLog("Now parsing Plan "
					+ AppHelper.getResourceEntryName(path)));
			RegionNode root = IpsParser.parse(is, null);
			synchronized (instance) {
				loadingThreads.remove(path);
				instance.notifyAll();
				// Checked again under the lock because another thread may have stored the same
				// plan while this one parsed outside it.
				if (!plans.containsKey(path)) {
					plans.put(path, root);
					AppHelper.showToast(formatLog("Plan "
							+ AppHelper.getResourceEntryName(path)
							+ " parsed"));
				}
			}
		} catch (Exception e) {
			// If parsing fails, the plan is not cached and its loading-thread entry is removed, so
			// waiting callers return and a later call parses it again.
			e.printStackTrace();
			synchronized (instance) {
				loadingThreads.remove(path);
				instance.notifyAll();
			}

		}
	}

}
