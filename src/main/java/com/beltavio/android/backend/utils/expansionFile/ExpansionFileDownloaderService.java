/*
 * Subclass of the Play expansion downloader service that supplies the two values the library asks
 * for. These are the licensing public key, read from AppHelper on each call, and a fixed salt
 * array.
 */
package com.beltavio.android.backend.utils.expansionFile;

import com.beltavio.android.backend.utils.AppHelper;
import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Downloader service for the APK expansion files; it checks the licence with the app's public
 * key (set through {@link AppHelper#setup}) before downloading.
 */
public class ExpansionFileDownloaderService extends DownloaderService {

    private static final byte[] SALT = new byte[] { 1, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84 };

    @Override
    public String getPublicKey() {
        return AppHelper.getPublicKey();
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }
}
