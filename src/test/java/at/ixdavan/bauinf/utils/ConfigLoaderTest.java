/*
 * Checks how ConfigLoader merges a properties file with command-line arguments. The loader object
 * is thrown away, and each test reads the outcome from the general section of the static
 * ConfigRegistry, so that registry is state both tests share.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.io.ConfigLoader;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class ConfigLoaderTest {

    @Test
    public void loadsFileWithArgumentOverridesAndReferences() throws Exception {
        File file = File.createTempFile("config", ".properties");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        // Spaces around '=' must be trimmed, and db_install_dir refers to base as <base>, which
        // the test expects to expand to /data/db.
        w.write("db_file_name = beltavio\nnetwork_port = 2222\nbase=/data\ndb_install_dir=<base>/db\nflag=true\n");
        w.close();

        // The port override arrives as three tokens (name, '=', value) and must still beat the
        // file's 2222; 'extra=1' exists only on the command line.
        new ConfigLoader(new String[] {"config_file=" + file.getPath(), "network_port", "=", "4444", "extra=1"});

        Configuration general = ConfigRegistry.getConfig(ConfigRegistry.GENERAL_SECTION);
        assertEquals("beltavio", general.getString("db_file_name", null));
        assertEquals(4444, general.get("network_port", 2222));
        assertEquals("/data/db", general.getProperty("db_install_dir", null));
        assertTrue(general.get("flag", false));
        assertEquals(1, general.getInt("extra", 0));
        // A missing key yields the caller's default, and a value stored by setInt wins over that
        // default on later reads.
        assertEquals(7, general.getInt("missing", 7));
        general.setInt("missing", 8);
        assertEquals(8, general.getInt("missing", 7));
    }

    @Test
    public void leadingArgumentWithoutAssignmentIsIgnored() {
        // 'verbose' has no '=', yet the assignment after it must still be read.
        new ConfigLoader(new String[] {"verbose", "extra=2"});

        assertEquals(2, ConfigRegistry.getConfig(ConfigRegistry.GENERAL_SECTION).getInt("extra", 0));
    }
}
