/*
 * Stand-in for the Play APK expansion zip_file library's ZipResourceFile: not served on Maven
 * Central. Reads one or more zip (.obb) files as one set of entries (a later file's entry with
 * the same name wins, as a patch file over the main file), with java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    public static final class ZipEntryRO {
        public final File mFile;
        public final String mFileName;
        public final long mUncompressedLength;

        ZipEntryRO(File file, ZipEntry entry) {
            mFile = file;
            mFileName = entry.getName();
            mUncompressedLength = entry.getSize();
        }
    }

    private final Map<String, ZipEntryRO> entries = new LinkedHashMap<String, ZipEntryRO>();
    private final Map<File, ZipFile> zipFiles = new LinkedHashMap<File, ZipFile>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    void addPatchFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        ZipFile zip = new ZipFile(file);
        zipFiles.put(file, zip);
        Enumeration<? extends ZipEntry> en = zip.entries();
        while (en.hasMoreElements()) {
            ZipEntry e = en.nextElement();
            if (!e.isDirectory()) {
                entries.put(e.getName(), new ZipEntryRO(file, e));
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return entries.values().toArray(new ZipEntryRO[entries.size()]);
    }

    /** The stream of the named entry, or null when no file holds it. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntryRO entry = entries.get(assetPath);
        if (entry == null) {
            return null;
        }
        ZipFile zip = zipFiles.get(entry.mFile);
        return zip.getInputStream(zip.getEntry(assetPath));
    }
}
