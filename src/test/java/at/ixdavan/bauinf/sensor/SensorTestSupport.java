/*
 * Registers one General configuration, plus an empty Additional one, in the shared ConfigRegistry
 * on first use. Every test that builds drivers, managers or filters then sees the same settings
 * object, and properties set on it by one test are visible to the others.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.Properties;

/** The "General" configuration for the sensor tests. */
public final class SensorTestSupport {
    /**
     * Static helper only; never instantiated.
     */
    private SensorTestSupport() {
    }

    /**
     * @return the registered "General" configuration, registering an empty one if none exists
     *         (and an empty "Additional" one, which per-sensor settings files are merged with)
     */
    public static synchronized Configuration general() {
        // synchronized so two threads cannot each register their own configuration.
        Configuration config = ConfigRegistry.getConfig(ConfigRegistry.GENERAL_SECTION);
        if (config == null) {
            config = new Configuration(new Properties());
            ConfigRegistry.registerConfig(ConfigRegistry.GENERAL_SECTION, config);
        }
        // Checked on its own, so Additional is added even when General was registered elsewhere
        // first.
        if (ConfigRegistry.getConfig(ConfigRegistry.ADDITIONAL_SECTION) == null) {
            ConfigRegistry.registerConfig(ConfigRegistry.ADDITIONAL_SECTION, new Configuration(new Properties()));
        }
        return config;
    }
}
