package at.ixdavan.bauinf.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Singleton registry that stores previously loaded configurations by key.
 *
 */
public class ConfigRegistry {

    /**
     * Key for general configuration.
     */
    public static final String GENERAL_SECTION = "General";

    /**
     * Key for additional configuration / overrides / Anpassungen.
     */
    public static final String ADDITIONAL_SECTION = "Additional";

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = Logger
            .getLogger(ConfigRegistry.class);

    // singleton instance
    private static final ConfigRegistry INSTANCE = new ConfigRegistry();

    /**
     * Mapping of configuration keys to configurations.
     */
    private volatile HashMap<String, Configuration> configs = new HashMap<String, Configuration>();

    /**
     * Loads a configuration from the specified file.
     *
     * @param f the properties file
     * @param debug if true the configuration is returned without applying the additional overrides
     * @return the loaded configuration, or null if no additional configuration is registered and debug is false
     */
    public static Configuration loadConfig(File f, boolean debug) {
        // Returns null when debug is false and no "Additional" config has been registered; callers
        // must handle that.
        Configuration theConfig = null;
        if (debug) {
            theConfig = new Configuration(f);
        }
        else {
            // The overrides must be registered before any non-debug load, otherwise no
            // configuration is returned at all.
            if(INSTANCE.configs.get(ConfigRegistry.ADDITIONAL_SECTION) != null) {
                theConfig = new Configuration(f);
                
                applyAdditionalOverrides(theConfig);
            }
        }
        
        return theConfig;
    }

    /**
     * Same as the File variant, but reads from a stream. A read error is logged and loading
     * continues with whatever was read, possibly an empty map. The stream is not closed here.
     */
    public static Configuration loadConfig(InputStream is, boolean debug) {
        Properties props = new Properties();
        try {
            props.load(is);
        } catch (IOException ex) {
            LOGGER.error("Unable to load properties from input stream.");
        }
        Configuration theConfig = null;
        if (debug) {
            theConfig = new Configuration(props);
        }
        else {
            if(INSTANCE.configs.get(ConfigRegistry.ADDITIONAL_SECTION) != null) {
                theConfig = new Configuration(props);
                
                applyAdditionalOverrides(theConfig);
            }
        }
        
        return theConfig;
    }

    /**
     * Only keys the base config already has are overwritten; unknown override keys are logged as
     * likely typos. The caller has already checked that "Additional" is registered.
     */
    private static void applyAdditionalOverrides(Configuration theConfig) {
        // apply additional overrides
        Properties overrides = getConfig("Additional").getProperties();

        for (Map.Entry<Object, Object> overrideEntry : overrides.entrySet()) {
            String key = (String) overrideEntry.getKey();
            String value = (String) overrideEntry.getValue();
            if (theConfig.hasProperty(key)) {
                theConfig.setProperty(key, value);
            } else {
                LOGGER.warn("Parameter \"" + key + "\""
                            + " has not been overridden because "
                            + "there is no corresponding properties entry, "
                            + "maybe you misspelled it ...");
            }
        }
    }

    /**
     * Gets the configuration with the specified key.
     *
     * @param key the key to search for
     * @return the configuration matching the specified key or null
     */
    public static Configuration getConfig(String key) {

        return INSTANCE.configs.get(key);
    }

    /**
     * Stores the specified configuration for later reference.
     *
     * @param key
     *                  The key that can be used to get configuration later.
     * @param config
     *                  The configuration to store.
     */
    public static void registerConfig(String key, Configuration config) {

        // A plain HashMap guarded only by a volatile reference; concurrent registration and lookup
        // are not synchronized.
        INSTANCE.configs.put(key, config);
    }
}
