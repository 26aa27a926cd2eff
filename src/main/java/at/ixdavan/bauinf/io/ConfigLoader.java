/*
 * Turns the program arguments into two registered configurations, then sets up log4j. The
 * arguments are registered as "Additional" first. "General" is then the properties file, if one
 * exists, completed with the argument keys it lacks; otherwise it is a copy of the arguments.
 * Logging is configured last because it reads its file name from "General".
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Configuration;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Loads the configuration of a command-line program from its arguments.
 * <p>
 * The arguments are <code>key=value</code> assignments as read by {@link ParameterParser}
 * (<code>param_file=...</code> reads more of them from a file). They are registered as the
 * "Additional" configuration. The "General" configuration is read from the properties file named
 * by <code>config_file</code> (default {@value #DEFAULT_CONFIG_FILE}) with the assignments
 * overriding its entries; without that file the assignments alone form the "General"
 * configuration. Logging is configured from the file that "General" names in
 * <code>logging_config</code>, or with a console appender if that file does not exist.
 */
public class ConfigLoader {
    /** argument key naming the properties file */
    public static final String CONFIG_FILE_KEY = "config_file";
    public static final String DEFAULT_CONFIG_FILE = "config/config.properties";

    public ConfigLoader(String[] args) {
        Properties assignments = new Properties();
        // A null argument array is treated as empty.
        for (String param : new ParameterParser(args == null ? new String[0] : args).getParams()) {
            int eq = param.indexOf('=');
            // An assignment needs a non-empty key: "=x" (eq 0) and entries without '=' (eq -1) are
            // skipped. "a = b" is stored as key "a" with value "b", and a repeated key keeps its
            // last value.
            if (eq > 0) {
                assignments.setProperty(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
            }
        }
        ConfigRegistry.registerConfig(ConfigRegistry.ADDITIONAL_SECTION, new Configuration(assignments));

        // config_file is looked up in the arguments only, never in a file.
        File configFile = new File(assignments.getProperty(CONFIG_FILE_KEY, DEFAULT_CONFIG_FILE));
        Configuration general = null;
        if (configFile.isFile()) {
            general = ConfigRegistry.loadConfig(configFile, false);
            // keys the file lacks are taken from the arguments as well
            for (String key : assignments.stringPropertyNames()) {
                if (!general.hasProperty(key)) {
                    general.setProperty(key, assignments.getProperty(key));
                }
            }
        } else {
            // "General" is built on a separate Properties object from "Additional", so setting
            // properties on one does not touch the other's object.
            Properties copy = new Properties();
            copy.putAll(assignments);
            general = new Configuration(copy);
        }
        ConfigRegistry.registerConfig(ConfigRegistry.GENERAL_SECTION, general);

        configureLogging(general);
    }

    private static void configureLogging(Configuration general) {
        String loggingConfig = general.hasProperty("logging_config")
                ? general.getLoggingConfig() : null;
        // An existing logging file is applied with PropertyConfigurator. Otherwise a console
        // appender is added only when the root logger has none, so constructing a second
        // ConfigLoader does not double the console output.
        if (loggingConfig != null && new File(loggingConfig).isFile()) {
            PropertyConfigurator.configure(loggingConfig);
        } else if (!hasAppender(Logger.getRootLogger())) {
            BasicConfigurator.configure();
        }
    }

    /**
     * @return true if log4j has an appender for the logger, attached to it or to an ancestor
     */
    public static boolean hasAppender(Logger logger) {
        // Walks from the logger towards the root; the root's getParent is null, which ends the
        // loop.
        for (Category c = logger; c != null; c = c.getParent()) {
            Enumeration<?> appenders = c.getAllAppenders();
            if (appenders != null && appenders.hasMoreElements()) {
                return true;
            }
            // With additivity off, events stop at this logger, so appenders of its ancestors would
            // never receive them.
            if (!c.getAdditivity()) {
                break;
            }
        }
        return false;
    }
}
