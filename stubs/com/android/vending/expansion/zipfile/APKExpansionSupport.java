/*
 * Stand-in for the Play APK expansion zip_file library's APKExpansionSupport: not served on Maven
 * Central. Opens the main and patch expansion files of this package
 * (<external storage>/Android/obb/<package>/{main,patch}.<version>.<package>.obb) as one
 * ZipResourceFile; a version of 0 or less, or a missing file, is left out.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    private APKExpansionSupport() {
    }

    /** Null when neither file is there. */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String packageName = ctx.getPackageName();
        // The path is built without the library's check that external storage is mounted; when it
        // is not, the library finds no files.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ZipResourceFile result = null;
        int[] versions = {mainVersion, patchVersion};
        String[] kinds = {"main.", "patch."};
        for (int i = 0; i < 2; i++) {
            if (versions[i] <= 0) {
                continue;
            }
            File f = new File(dir, kinds[i] + versions[i] + "." + packageName + ".obb");
            if (!f.isFile()) {
                continue;
            }
            if (result == null) {
                result = new ZipResourceFile(f.getPath());
            } else {
                result.addPatchFile(f.getPath());
            }
        }
        return result;
    }
}
