/*
 * Stand-in for the Play APK expansion downloader library's DownloaderService: not served on Maven
 * Central; the Play licence server is not rebuilt. A bound service that answers one download
 * screen over Messengers. Before any download it asks the licence check, and the licence answer
 * here is always a refusal, so every started download ends in STATE_FAILED_UNLICENSED; pause,
 * continue and flag requests find no download to change and are dropped.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public abstract class DownloaderService extends Service {

    static final int MSG_REQUEST_PAUSE = 1;
    static final int MSG_REQUEST_CONTINUE = 2;
    static final int MSG_SET_FLAGS = 3;
    static final int MSG_CLIENT_UPDATED = 4;
    static final String EXTRA_FLAGS = "flags";

    private static final String TAG = "DownloaderService";

    private int state = IDownloaderClient.STATE_IDLE;
    private Messenger client;

    private final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLIENT_UPDATED:
                    client = msg.replyTo;
                    sendState();
                    break;
                default: super.handleMessage(msg);
            }
        }
    });

    /** The base64 public key of the app in the Play console. */
    public abstract String getPublicKey();

    /** Salt for the obfuscation of the stored licence answer. */
    public abstract byte[] getSALT();

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        state = IDownloaderClient.STATE_FETCHING_URL;
        sendState();
        // The licence check comes before any download; its answer is always a refusal.
        if (!isLicensed()) {
            Log.w(TAG, "licence check refused: no download");
            state = IDownloaderClient.STATE_FAILED_UNLICENSED;
            sendState();
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** The licence server is not rebuilt: no key, no answer, never licensed. */
    private boolean isLicensed() {
        // getPublicKey and getSALT are never called, so the subclass's key and salt are unused
        // here; the library hands them to its licence checker.
        return false;
    }

    private void sendState() {
        if (client == null) {
            return;
        }
        Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        m.getData().putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
        try {
            client.send(m);
        } catch (RemoteException e) {
            client = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }
}
