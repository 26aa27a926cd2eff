package com.beltavio.android.lbs.poi;

/**
 * Defines positions for files relative to the text content.
 */
public enum FileTextContent$FilePlacement {
    /**
     * The placement of files before the text.
     */
    BEFORE_TEXT_CONTENT,

    /**
     * The placement of files after the text.
     */
    AFTER_TEXT_CONTENT,
}
