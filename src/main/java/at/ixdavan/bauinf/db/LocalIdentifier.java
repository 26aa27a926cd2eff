/*
 * Creates a random UUID once per directory and keeps it in localIdentifier.conf, so later
 * instances for the same directory return the same UUID. The constructor writes the file if it is
 * missing, creating the directories as needed, and otherwise reads it.
 */
package at.ixdavan.bauinf.db;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Das ist eine unique ID, die lokal einmal generiert und in der Konfigurationsdatei gespeichert wird.
 *
 */
public class LocalIdentifier {

    public static final String CONFIG_FILE_NAME = "localIdentifier.conf";
    private static final Logger logger = Logger.getLogger(LocalIdentifier.class);
    private UUID uuid = null;
    private String path = null;
    private File directory = null;
    private File configFile = null;

    public LocalIdentifier(String path) {
        this.path = path;
        directory = new File(this.path);
        configFile = new File(directory, CONFIG_FILE_NAME);

        if (!configFile.exists()) {
            logger.info("config file does not exist: " + configFile);
            // mkdirs creates any missing parent directories, so a nested path such as "a/b" can be
            // used.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            try {
                // If writing fails, the error is logged and uuid keeps the value already generated
                // or stays null, so the file may not hold it.
                FileWriter fstream = new FileWriter(configFile);
                BufferedWriter out = new BufferedWriter(fstream);
                uuid = UUID.randomUUID();
                out.write(uuid.toString());
                // Close the output stream
                out.close();
                fstream.close();
            } catch (Exception e) {//Catch exception if any
                logger.error("Error writing " + configFile, e);
            }
        } else {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(this.configFile));

                String strLine;

                // Each line overwrites uuid, so the last line wins, and an empty file leaves uuid
                // null. A line that is not a UUID makes UUID.fromString throw
                // IllegalArgumentException, which this catch does not handle.
                while ((strLine = br.readLine()) != null) {
                    uuid = UUID.fromString(strLine);
                }

                br.close();
            } catch (IOException e) {
                logger.error("Error reading " + configFile, e);
            }
        }
    }

    public LocalIdentifier() {
        // Uses the working directory.
        this(".");
    }

    public UUID getUuid() {
        return uuid;
    }

}
