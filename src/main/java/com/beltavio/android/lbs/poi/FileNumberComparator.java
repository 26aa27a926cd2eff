package com.beltavio.android.lbs.poi;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by the integer value of their names, such as state or sequence files.
 */
public class FileNumberComparator implements Comparator {

    public int compare(Object o1, Object  o2) {
        return compareNumericNames((File) o1, (File) o2);
    }

    public int compareNumericNames(File file1, File file2) {
        Integer i1 = -1, i2 = -1;
        try {
            i1 = Integer.parseInt(file1.getName());
        } catch (Exception e) {
            // A name that is not a number counts as -1.
        }
        try {
            i2 = Integer.parseInt(file2.getName());
        } catch (Exception e) {
            // A name that is not a number counts as -1.
        }
        // Subtraction can overflow for names near the int limits.
        return i1 - i2;
    }
}
