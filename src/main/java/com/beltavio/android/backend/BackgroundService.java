/*
 * Started-only Android service that brings up the backend (database, settings and sensor access)
 * on a worker thread and shares it with the app through static fields and getters. setActivity
 * must be called before the service starts, because onCreate throws otherwise, and the start
 * intent carries the database name under "DbToLoadName". When startup ends, the worker publishes
 * the instance and wakes threads waiting on the current activity's monitor. isRunning additionally
 * requires DatabaseManager to report startup ready. shutdown, reached from onDestroy or called
 * directly, releases the database, the sensors and the network pool and clears every static
 * reference, including the activity.
 */
package com.beltavio.android.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import at.ixdavan.bauinf.comm.ConnectionControl;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.utils.ApplicationState;

import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.DatabaseAccess;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.StatusListener;

import java.util.UUID;

public class BackgroundService extends Service {
    private static final String logTag = BackgroundService.class.getSimpleName();

    /**
     * Set by the startup thread and reset to null by shutdown; a non-null value is one of the two
     * conditions isRunning checks.
     */
    static BackgroundService instance = null;
    static DatabaseAccess backendConnection = null;
    static BELTAVIOSensorAccess sensorAccess = null;
    static PositioningActivity currentActivity = null;
    private static StatusListener statusListener = null;

    /**
     * True from the start to the end of the worker's startup body, as reported by isStarting.
     */
    static boolean starting = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (currentActivity == null) {
            throw new RuntimeException("Current Activity has to be set before starting the service. use " + BackgroundService.class.getSimpleName() + ".setActivity()");
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d("BELTAVIOService Start", "Service started");
        // The heavy startup runs off the main thread, so onStartCommand returns immediately and
        // readiness must be polled or awaited.
        new Thread(new Runnable() {
            @Override
            public void run() {
                starting = true;
                // do all heavy things

                String dbToLoadName = intent.getStringExtra("DbToLoadName");

                // The database is started first, then the DatabaseAccess and BELTAVIOSensorAccess
                // singletons are fetched from it.
                DatabaseManager.startWithDatabase(dbToLoadName);
                backendConnection = DatabaseAccess.getInstance();
                backendConnection.getSettings().setEnabled(true);
                sensorAccess = BELTAVIOSensorAccess.getInstance();

                // An instance published by an earlier start is kept.
                if (instance == null) {
                    //make this available and publish it.
                    instance = BackgroundService.this;
                }

                // wake up everything waiting on the current activity for the startup
                if (currentActivity != null) {
                    // Waiters must synchronize on this same activity object and call wait on it;
                    // notifyAll needs the monitor held, hence the synchronized block.
                    synchronized (currentActivity) {
                        currentActivity.notifyAll();
                    }
                }

                Log.d("BELTAVIOService Create", "Service created");
                starting = false;
            }
        }).start();

        // whole backend starts up in the background thread
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // shutdown also clears currentActivity, so setActivity has to be called again before the
        // next start, or onCreate throws.
        shutdown();

        Log.d("BELTAVIOService Destroy", "Service destroyed");
    }

    public static boolean isStarting() {
        return starting;
    }

    /**
     * Needs to be called to check if the service is currently running.
     *
     * @return true, if started and ready
     */
    public static boolean isRunning() {
        return instance != null && DatabaseManager.isStartupReady();
    }

    public static void setActivity(PositioningActivity activity) {
        AppHelper.init(activity);
        currentActivity = activity;
    }

    public static PositioningActivity getActivity() {
        return currentActivity;
    }

    public static DatabaseAccess getBackendConnection() {
        return backendConnection;
    }

    public static BELTAVIOSensorAccess getSensorAccess() {
        return sensorAccess;
    }

    public static void shutdown() {
        // The null checks let shutdown run when startup never finished or when it is called twice.
        if (backendConnection != null) {
            backendConnection.closeDatabase();
            backendConnection.shutdown();
        }
        if (sensorAccess != null) {
            sensorAccess.reset();
            sensorAccess.releaseInstance();
        }

        stopComm();

        DatabaseManager.shutdown();

        instance = null;
        backendConnection = null;
        sensorAccess = null;
        currentActivity = null;
    }

    /**
     * The return value is always true and is returned before the worker thread runs; the real
     * outcome is reported only as a toast.
     */
    public static boolean startNetwork(final String ip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean result = DatabaseManager.connectNetwork(ip);

                if (result) {
                    AppHelper.showToast(AppHelper.getStringRes(StringResources.network_started_successfully));
                } else {
                    AppHelper.showToast(AppHelper.getStringRes(StringResources.network_not_started) + " (IP " + ip + ")");
                }
            }
        }).start();
        return true;
    }

    public static void stopComm() {
        NetworkManager communication = ApplicationState.getCommunication();
        if (communication != null) {
            communication.closePool();
        }
    }

    public static UUID getUuid() {
        return DatabaseManager.getDeviceUuid();
    }

    /**
     * True only when the communication object, its pool and at least one open connection all
     * exist.
     */
    public static boolean hasActiveConnection() {
        NetworkManager communication = ApplicationState.getCommunication();
        if (communication != null) {
            ConnectionControl connectionControl = communication.getPool();

            if (connectionControl != null) {
                if (!connectionControl.getConnections().isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void setStatusListener(StatusListener statusListener) {
        // The first listener wins; later calls are ignored until clearStatusListener resets the
        // field to null.
        if (BackgroundService.statusListener == null) {
            BackgroundService.statusListener = statusListener;
        }
    }

    public static StatusListener getStatusListener() {
        return statusListener;
    }

    public static void clearStatusListener() {
        statusListener = null;
    }
}
