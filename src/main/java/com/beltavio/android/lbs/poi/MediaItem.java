/*
 * Describes one media entry of a point of interest: a key, up to four files, an optional label, a
 * rank and a category, and an owning PoiMedia. Each file setter and attachOwner, when given a
 * non-null file, overwrites one shared fileName. The last such call therefore decides the name
 * used both for ordering items and for deriving their display date.
 */
package com.beltavio.android.lbs.poi;

import java.io.File;
import java.util.Date;

import com.beltavio.android.backend.utils.AppHelper;

public class MediaItem implements Comparable {

    public static final String PNG_EXTENSION = ".png";
    public static final String TXT_EXTENSION = ".txt";
    public static final String M4V_EXTENSION = ".m4v";
    public static final String GP3_EXTENSION = ".3gp";

    /**
     * Zero until attachOwner sets it.
     */
    private int category = 0;

    private String key;

    private File primaryFile;
    private File secondaryFile;

    private File imageFile;
    private File documentFile;

    /**
     * Cached result of getFormattedDate.
     */
    private String dateText;
    /**
     * Name of the most recently set non-null file; it drives sorting and getFormattedDate.
     */
    private String fileName;

    private String label;
    private int rank;

    private PoiMedia owner;

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public void setPrimaryFile(File primaryFile) {
        this.primaryFile = primaryFile;
        if (primaryFile != null)
            this.fileName = primaryFile.getName();
    }

    public File getPrimaryFile() {
        return primaryFile;
    }

    public void setSecondaryFile(File secondaryFile) {
        this.secondaryFile = secondaryFile;
        if (secondaryFile != null)
            this.fileName = secondaryFile.getName();
    }

    public File getSecondaryFile() {
        return secondaryFile;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The owner may be null; then only the category changes and fileName keeps its earlier value.
     */
    public void attachOwner(PoiMedia owner, int category) {
        this.owner = owner;
        this.category = category;
        if (owner != null) {
            File file = owner.getFile();
            if (file != null) {
                this.fileName = file.getName();
            }
        }
    }

    public PoiMedia getOwner() {
        return owner;
    }

    public MediaItem(String key) {
        this.key = key;
    }

    public MediaItem(String key, PoiMedia owner) {
        this.key = key;
        this.owner = owner;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean hasImageFile() {
        return imageFile != null;
    }

    public int getCategory() {
        return category;
    }

    public boolean hasLabel() {
        return label != null;
    }

    public boolean hasPrimaryFile() {
        return primaryFile != null;
    }

    public boolean hasSecondaryFile() {
        return secondaryFile != null;
    }

    public void setImageFile(File file) {
        imageFile = file;
        if (imageFile != null)
            this.fileName = imageFile.getName();
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setDocumentFile(File documentFile) {
        this.documentFile = documentFile;
        if (documentFile != null)
            this.fileName = documentFile.getName();
    }

    public File getDocumentFile() {
        return documentFile;
    }

    /**
     * The owner reference is kept; only its cache is cleared.
     */
    public void releaseOwner() {
        if (owner != null)
            owner.clearCache();
    }

    public String getFormattedDate() {
        // The date is computed once. dateText is set to the empty string first, so a formatting
        // failure leaves an empty result that is not retried.
        if (dateText == null) {
            dateText = "";
            String timestamp = "";
            // The timestamp is the part of the file name before the first underscore.
            if (fileName != null) {
                // For a name such as A_B.png the timestamp is A. A name without underscores is
                // used whole, and a null name yields an empty timestamp.
                String[] parts = fileName.split("_");
                if (parts.length > 0) {
                    timestamp = parts[0];
                }
            }
            Date date = AppHelper.parseTimestamp(timestamp);
            try {
                dateText = AppHelper.formatLocalTimestamp(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dateText;
    }

    public int compareByFileName(MediaItem item) {
        int result = 0;
        // If either name is missing, the items compare as equal (0).
        if (fileName != null && item != null && item.fileName != null) {
            result = fileName.compareTo(item.fileName);
        }
        return result;
    }

    @Override
    public int compareTo(Object obj) {
        // A non-MediaItem argument fails with ClassCastException; a null argument compares as
        // equal.
        return compareByFileName((MediaItem) obj);
    }
}
