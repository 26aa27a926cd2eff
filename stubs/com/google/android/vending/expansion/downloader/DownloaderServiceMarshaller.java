/*
 * Stand-in for the Play APK expansion downloader library's DownloaderServiceMarshaller: not
 * served on Maven Central. Turns the IDownloaderService calls of a download screen into messages
 * to the service's Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {

    private DownloaderServiceMarshaller() {
    }

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            private void send(Message m) {
                try {
                    service.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestPauseDownload() {
                send(Message.obtain(null, DownloaderService.MSG_REQUEST_PAUSE));
            }

            @Override
            public void requestContinueDownload() {
                send(Message.obtain(null, DownloaderService.MSG_REQUEST_CONTINUE));
            }

            @Override
            public void setDownloadFlags(int flags) {
                Message m = Message.obtain(null, DownloaderService.MSG_SET_FLAGS);
                m.getData().putInt(DownloaderService.EXTRA_FLAGS, flags);
                send(m);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message m = Message.obtain(null, DownloaderService.MSG_CLIENT_UPDATED);
                // This stub passes the client Messenger as the message's replyTo, whereas the
                // library's marshaller puts it in the message's data Bundle.
                m.replyTo = clientMessenger;
                send(m);
            }
        };
    }
}
