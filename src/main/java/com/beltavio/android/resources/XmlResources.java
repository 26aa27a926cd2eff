package com.beltavio.android.resources;

/**
 * This holds all references to xml elements
 */

@SuppressWarnings("unused")
public final class XmlResources {

    /**
     * Must equal the generated id of the xml preferences resource.
     */
    public static final int preferences = 2131165184;
}
