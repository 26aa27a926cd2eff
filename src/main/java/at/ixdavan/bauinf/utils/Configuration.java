package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.io.ConfigLoader;

import java.io.File;
import java.text.NumberFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Convenience wrapper for a configuration.
 *
 */
public class Configuration {
    
    /**
     * Delimiter character which marks the start of a variable name.
     */
    private static final char OPEN_DELIMITER = '<';
    
    /**
     * Delimiter character which marks the end of a variable name.
     */
    private static final char CLOSE_DELIMITER = '>';
    
    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = Logger
            .getLogger(Configuration.class);
    
    /**
     * Configured number format for printing floating point numbers.
     */
    private NumberFormat numberFormat;
    
    /**
     * Configuration properties map.
     */
    private volatile Properties properties;
    
    /**
     * Creates a new configuration based on the specified file.
     *
     * @param file the properties file to load
     */
    public Configuration(File file) {
        // The path is made absolute here, so a later reload does not depend on how the caller
        // spelled a relative name.
        load(file.getAbsolutePath());
    }
    
    /**
     * Creates a new configuration based on the specified properties.
     *
     * @param properties the properties
     */
    public Configuration(Properties properties) {
        // The map is stored by reference; later setProperty calls write into the caller's
        // Properties object.
        setProperties(properties);
    }
    
    /**
     * Loads a new configuration file.
     *
     * @param fileName the new file to load
     */
    public void load(String fileName) {
        
        // A loaded map replaces the whole property set; keys from an earlier load are not merged
        // in.
        setProperties(ConfigReader.loadProperties(fileName));
    }

    /**
     * Sets all configuration properties.
     *
     * @param properties the new properties map
     */
    public void setProperties(Properties properties) {
        
        this.properties = properties;
    }

    /**
     * Gets all configuration properties.
     *
     * @return the properties map
     */
    public Properties getProperties() {
        
        return properties;
    }

    /**
     * Sets a single configuration property.
     *
     * @param key the property key
     * @param value the new value
     */
    public void setProperty(String key, String value) {
        
        // check preferences object
        if (properties == null) {
            // Setters need a property map first; a Configuration built from a null Properties
            // fails here rather than creating one.
            throw new IllegalStateException("Preferences not initialized.");
        }
        properties.setProperty(key, value);
    }
    
    /**
     * Sets a single configuration property.
     *
     * @param key the property key
     * @param value the new value
     */
    public void setProperty(String key, int value) {
        
        setProperty(key, Integer.toString(value));
    }
    
    /**
     * Sets a single configuration property.
     *
     * @param key the property key
     * @param value the new value
     */
    public void setProperty(String key, double value) {
        
        setProperty(key, Double.toString(value));
    }
    
    /**
     * Sets a single configuration property.
     *
     * @param key the property key
     * @param value the new value
     */
    public void setProperty(String key, boolean value) {
        
        setProperty(key, Boolean.toString(value));
    }

    /**
     * Gets the configuration property with the specified key.
     *
     * @param key the property key
     * @param deflt the returned default property if the specified key could not be found
     * @return the value for the specified key or the default value
     */
    public String getProperty(String key, String deflt) {
        
        return resolveValue(key, deflt, null /* no default object */);
    }

    /**
     * Same as {@link #getProperty(String, String)}.
     */
    public String getString(String key, String deflt) {
        
        return getProperty(key, deflt);
    }
    
    /**
     * Same as {@link #getProperty(String, String)}.
     */
    public String get(String key, String deflt) {
        
        return getProperty(key, deflt);
    }
    
    /**
     * Same as {@link #getInt(String, int)}.
     */
    public int get(String key, int deflt) {
        
        return getInt(key, deflt);
    }
    
    /**
     * Same as {@link #getBoolean(String, boolean)}.
     */
    public boolean get(String key, boolean deflt) {
        
        return getBoolean(key, deflt);
    }
    
    /**
     * Same as {@link #setProperty(String, int)}.
     */
    public void setInt(String key, int value) {
        
        setProperty(key, value);
    }
    
    /**
     * Find the entry for the specified key or use the specified default string or a string generated from the specified default object.
     *
     * @param key the property key
     * @param deflt the default string or null
     * @param dflt the default object or null
     * @return the value of the entry or the default
     */
    private String resolveValue(String key, String deflt, Object dflt) {
        
        // check preferences object
        if (properties == null) {
            // Every lookup needs a property map; reads fail fast if none was set.
            throw new IllegalStateException("Preferences not initialized.");
        }
        // get config entry
        String result = properties.getProperty(key);
        // no entry found
        if (result == null) {
            String causeStr = "";
            // Both defaults are null only for string lookups without a default; then null is
            // returned and the error says so.
            if (deflt == null && dflt == null) { // even no default is available
                causeStr += "missing configuration entry AND no default value available ";
                deflt = result;
            } else {
                // The typed getters pass their default as a boxed object, so its text can still be
                // logged. For example, getInt with 2 logs "default=2".
                causeStr += "missing configuration entry (default=" + 
                        (deflt != null ? deflt : dflt.toString()) + ") ";
            }
            // emit error
            logError(causeStr + "for key '" + key + "'");
            // return default
            result = deflt;
        } else {
            // Only values found in the map are trimmed; a default string is returned with its own
            // spacing.
            result = result.trim();
        }
        // check references
        return result != null ? expandReferences(result) : result;
    }
    
    /**
     * Gets the integer property with the specified key.
     *
     * @param key the property key
     * @param deflt the returned default property if the specified key could not be found
     * @return the numeric value for the specified key or the default value
     */
    public int getInt(String key, int deflt) {
        
        // Passing the default as an object means a missing key returns null here, so the numeric
        // default is used directly and is never parsed.
        String val = resolveValue(key, null, Integer.valueOf(deflt));
        int result = deflt;
        // something found
        if (val != null) {
            // parse integer
            try {
                // The value is already trimmed, so spaces around a number do not stop parsing; a
                // bad value keeps the default and is only logged.
                result = Integer.parseInt(val);
            } catch (NumberFormatException e) { // wrong format
                logError("configuration entry " + key + " = " + val + " was not parsable");
            }
        }
        return result;
    }
    
    /**
     * Gets the real property with the specified key.
     *
     * @param key the property key
     * @param deflt the returned default property if the specified key could not be found
     * @return the numeric value for the specified key or the default value
     */
    public double getDouble(String key, double deflt) {
        
        String val = resolveValue(key, null, Double.valueOf(deflt));
        double result = deflt;
        // something found
        if (val != null) {
            // parse number
            try {
                result = Double.parseDouble(val);
            } catch (NumberFormatException e) { // wrong format
                logError("configuration entry " + key + " = " + val + " was not parsable");
            }
        }
        return result;
    }
    
    /**
     * Gets the boolean property with the specified key.
     *
     * @param key the property key
     * @param deflt the returned default property if the specified key could not be found
     * @return the boolean value for the specified key or the default value
     */
    public boolean getBoolean(String key, boolean deflt) {
        
        String val = resolveValue(key, null, Boolean.valueOf(deflt));
        boolean result = deflt;
        // something found
        if (val != null) {
            // parse boolean expression
            try {
                // Parse failures show up as IllegalArgumentException; the default is kept and the
                // error is logged.
                result = TextUtils.parseBoolean(val);
            } catch (IllegalArgumentException e) { // wrong format
                logError("configuration entry " + key + " = " + val + " was not parsable");
            }
        }
        return result;
    }

    /**
     * Gets the file with configuration entries for loggers.
     * @return the logger list file
     */
    public String getLoggerListFile() {
        
        return resolveValue("logger_list_file", "config/knownLoggers.properties",
                null);
    }
    
    /**
     * Gets the logging configuration file.
     * @return logging configuration file
     */
    public String getLoggingConfig() {
        
        return resolveValue("logging_config", "config/logging.properties",
                null);
    }
    
    /**
     * Gets the file with the specified key or the default path.
     *
     * @param key the property key
     * @param deflt the default relative or absolute file name
     * @return the resolved file
     */
    public File getFile(String key, String deflt) {
        
        // resolveValue already expands references, so this is a second pass. A value that yields
        // new "<...>" text after the first expansion is expanded again.
        String fileName = expandReferences(resolveValue(key, deflt, null));
        File result = new File(fileName);
        // assume relative path to working directory
        if (!result.isAbsolute()) {
            // A relative name resolves against the process working directory at the time of this
            // call.
            result = result.getAbsoluteFile();
        }
        return result;
    }

    /**
     * Gets the configured number format.
     * @return the number format
     */
    public NumberFormat getNumberFormat() {
        
        // The format is built once from "digits_for_double_printing", default 2. Later changes to
        // that key do not affect it, and the cached NumberFormat is shared without a lock.
        if (numberFormat == null) {
            // get the number of digits for fraction part
            int digits = getInt("digits_for_double_printing", 2);
            // the format is cached for improved performance
            numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMaximumFractionDigits(digits);
            numberFormat.setMinimumFractionDigits(digits);
        }
        return numberFormat;
    }
    
    /**
     * Checks whether the specified key exists.
     *
     * @param key the key to search for
     * @return true if an entry for the specified key exists
     */
    public boolean hasProperty(String key) {
        
        // Unlike the getters, this has no null check, so calling it before properties are set
        // throws NullPointerException.
        return properties.getProperty(key) != null;
    }
    
    /**
     * Expands all references in the specified value.
     *
     * @param value the value to expand
     * @return the expanded value
     */
    public String expandReferences(String value) {
        
        // References have the form "<key>" and are replaced by that key's resolved value. For
        // example, with a=x, "p/<a>/q" becomes "p/x/q". Unknown keys are dropped from the output
        // and logged.
        String result = value;
        if (result != null) {
            StringBuilder newValue = new StringBuilder(result.length());
            char[] chars = result.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // start of reference expression
                if (chars[i] == OPEN_DELIMITER) {
                    // search end of reference
                    int searchIndex = i + 1;
                    int endRef = -1;
                    while (endRef == -1 && searchIndex < chars.length) {
                        if (chars[searchIndex] == CLOSE_DELIMITER) {
                            endRef = searchIndex;
                        } else if (chars[searchIndex] == OPEN_DELIMITER) {
                            // A second '<' before any '>' means the first '<' has no match; it is
                            // copied as-is and scanning resumes at the next character.
                            break;
                        }
                        searchIndex++;
                    }
                    if (endRef > i) { // valid reference
                        String ref = value.substring(i + 1, endRef);
                        if (ref.length() > 0) {
                            // lookup entry to replace
                            if (hasProperty(ref)) {
                                // The replacement goes through resolveValue and so is expanded in
                                // turn; a key that refers to itself, directly or through others,
                                // recurses without limit.
                                String str = resolveValue(ref, "key exists, default never used", null);
                                newValue.append(str);
                            } else {
                                logError("could not replace <" + ref + "> in '" + result + "' as no config entry exists.");
                            }
                        } else { // no entry
                            // An empty reference "<>" is kept as written so the text stays intact.
                            newValue.append("<>");
                            logError("empty keyword found in '" + result + "'");
                        }
                        // resume search after reference expression
                        i = endRef;
                    } else { // no end mark
                        // The unmatched '<' is kept; the rest of the value is still scanned
                        // normally.
                        logWarning("'<' with no matching '>' found in '" + result + "'");
                        // restore input
                        newValue.append(chars[i]);
                    }
                } else { // no reference start
                    newValue.append(chars[i]);
                    if (chars[i] == CLOSE_DELIMITER) {
                        logWarning("'>' with no matching '<' found in '" + result + "'");
                    }
                }
            }
            result = newValue.toString();
        }
        return result;
    }
    
    /**
     * Emits an error.
     *
     * @param message the error message (may be null)
     * @param th the cause to log (may be null)
     */
    private void logError(String message, Throwable th) {
        
        // Messages go to stderr until log4j has an appender, so errors raised while logging is
        // being configured are not lost.
        if (ConfigLoader.hasAppender(LOGGER)) {
            if (th != null) {
                LOGGER.error(message, th);
            } else {
                LOGGER.error(message);
            }
        } else {
            System.err.println(message);
            if (th != null) {
                th.printStackTrace();
            }
        }
    }
    
    /**
     * Emits an error.
     *
     * @param message the error message (may be null)
     */
    private void logError(String message) {
        
        logError(message, null);
    }
    
    /**
     * Emits a warning.
     *
     * @param message the warning message (may be null)
     */
    private void logWarning(String message) {
        
        if (ConfigLoader.hasAppender(LOGGER)) {
            LOGGER.warn(message);
        } else {
            System.err.println(message);
        }
    }
}
