/*
 * Plain value holder whose final fields are set once in the constructor. It does no checking
 * itself, so applying the zero-or-less rule is up to whoever reads it.
 */
package com.beltavio.android.backend.utils;

/**
 * Describes one APK expansion file (.obb) the app expects: main or patch file, its version and
 * its size in bytes. A version or size of 0 or less means the file is not checked.
 */
public class ExpansionFileInfo {
    public final boolean isMain;
    public final int fileVersion;
    public final long fileSize;

    public ExpansionFileInfo(boolean isMain, int fileVersion, long fileSize) {
        this.isMain = isMain;
        this.fileVersion = fileVersion;
        this.fileSize = fileSize;
    }
}
