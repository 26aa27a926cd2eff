/*
 * Keeps each bitmap as a file named after its sanitized key. getBitmap updates a file's
 * modification time on each hit, and put writes the compressed bitmap and then trims the folder.
 * Trimming sorts by modification time, so recently read or written files survive longest. maxSize
 * counts bytes as the sum of the file lengths.
 */
package com.beltavio.android.backend.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache for bitmaps: one compressed file per key in a folder below the given directory.
 * When the files together grow past the size limit, the least recently used ones are deleted.
 */
public class BitmapDiskCache {
    private static final String logTag = BitmapDiskCache.class.getSimpleName();
    private static final String CACHE_FOLDER = "bitmaps";

    private final File cacheDir;
    private final long maxSize;
    private final Bitmap.CompressFormat format;
    private final int quality;

    public BitmapDiskCache(Context context, String dir, long maxSize, Bitmap.CompressFormat format, int quality) {
        this.cacheDir = new File(dir, CACHE_FOLDER);
        this.maxSize = maxSize;
        this.format = format;
        this.quality = quality;
        // If the folder cannot be created, put logs the IOException, and trimToSize returns early
        // because listFiles gives null.
        cacheDir.mkdirs();
    }

    private File fileFor(String key) {
        // keys may hold characters that are not allowed in file names
        return new File(cacheDir, key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /**
     * @return the cached bitmap or null if the key is not cached
     */
    public Bitmap getBitmap(String key) {
        File file = fileFor(key);
        if (!file.isFile()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Stores the bitmap under the key, replacing an older entry.
     */
    public synchronized void put(String key, Bitmap bitmap) {
        File file = fileFor(key);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Log.w(logTag, "Could not cache bitmap " + key, e);
            // A failed write deletes the partial file, so later reads miss instead of decoding a
            // truncated one.
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        trimToSize();
    }

    private void trimToSize() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        // Example: maxSize 1000 with files of 600 and 500 bytes gives a total of 1100, so trimming
        // runs.
        if (total <= maxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Oldest files go first until the total is at or below maxSize; if the 500-byte file is
        // older, deleting it leaves 600. A file just written that is larger than maxSize is
        // removed as well.
        for (int i = 0; i < files.length && total > maxSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
