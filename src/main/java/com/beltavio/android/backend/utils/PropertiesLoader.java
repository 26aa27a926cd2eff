package com.beltavio.android.backend.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Helper class for loading properties from files (currently only one is supported)
 * or raw resources
 *
 */
public class PropertiesLoader {

    private static Context appContext = null;

    private File resourceFile;
    private boolean usingFile;
    private static PropertiesLoader instance;

    private PropertiesLoader(){
    }

    /**
     * Switches to file mode, replacing any existing instance; the file is only recorded here, not
     * opened.
     */
    public static void init(String fileName) {
        instance = new PropertiesLoader();
        instance.usingFile = true;
        instance.resourceFile = new File(fileName);
    }

    public static boolean isUsingFile() {
        return getInstance().usingFile;
    }

    /**
     * Lazily creates a raw-resource instance when init was never called, so the mode defaults to
     * resources.
     */
    private static PropertiesLoader getInstance(){
        if (instance == null) {
            instance = new PropertiesLoader();
            instance.usingFile = false;
        }
        return instance;
    }

    /**
     * Load properties from a raw resource. An empty (non-null) instance
     * of Properties is returned, if no context is available or reading fails
     * @param resourceId id of the file
     *
     */
    public static Properties loadRawProperties(int resourceId) {
        // Always reads a raw resource, even after init; the file set by init is not consulted
        // here.
        Properties defaultProp = new Properties();
        return getInstance().readRawProperties(resourceId);
    }

    /**
     * Returns an empty Properties when no context exists or reading throws; the stream is not
     * closed here.
     */
    private Properties readRawProperties(int resourceId) {
        Properties props = new Properties();
        InputStream resourceFile = null;
        try{
            appContext = AppHelper.getContext();
            if (appContext != null) {
                resourceFile = appContext.getResources().openRawResource(resourceId);
                props.load(resourceFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return props;
    }
}
