/*
 * Rewrites the header line of a sensor data file so that an Xsens sensor name becomes a SensorType
 * name, then writes all lines back to the same path. For an empty file or a header that does not
 * match the pattern nothing is written and false is returned; true means the header matched and
 * the file was rewritten.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.io.LineIterator;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SensorFileUpdater {

    private static final String xsensWirelessName = "XsensWireless";
    private static final String xsensName = "Xsens";
    private static final String xsensConfigMarker = "Xsens Data Configuration";
    private static final String gpsMarker = "GPS";

    private static final Logger logger = Logger.getLogger(SensorFileUpdater.class);

    private final static String lineSeparator = System.getProperty("line.separator");

    public static boolean updateSensorTypes(File sensorFile) {
        LineIterator iterator = new LineIterator(sensorFile);
        List<String> lines = new ArrayList<String>();
        boolean modifiedSuccessful = false;
        if (iterator.hasNext()) {
            String firstLine = iterator.nextLine();
            // Matches, e.g., #SENSOR, a tab, 12, a tab and Xsens; spaces instead of tabs or
            // lower-case letters after # fail.
            Pattern firstLinePattern = Pattern.compile("#([A-Z]+)\\t(\\d+)\\t(.+)");
            Matcher matcher = firstLinePattern.matcher(firstLine);
            if(matcher.matches()) {
                modifiedSuccessful = true;
                // XsensWireless is checked first because it contains Xsens, which the other branch
                // would replace on its own.
                if (firstLine.contains(xsensWirelessName))
                    firstLine = firstLine.replace(xsensWirelessName, SensorType.XSENS_MTW.toString());
                else {
                    String nextLine = null;
                    // Lines read while scanning are kept for writing back; the scan stops at the
                    // first line with the marker or at end of file.
                    do {
                        if(!iterator.hasNext())
                            break;
                        nextLine = iterator.nextLine();
                        lines.add(nextLine);
                    } while (!nextLine.contains(xsensConfigMarker));

                    // the sensor type is only renamed if the configuration line was found
                    if (nextLine != null && nextLine.contains(xsensConfigMarker)) {
                        // GPS anywhere in that configuration line selects the MTG type, otherwise
                        // MTI.
                        if(nextLine.contains(gpsMarker))
                            firstLine = firstLine.replace(xsensName, SensorType.XSENS_MTG.toString());
                        else
                            firstLine = firstLine.replace(xsensName, SensorType.XSENS_MTI.toString());
                    }

                }
                try {
                    // The rest of the file is read before the same path is overwritten.
                    while (iterator.hasNext()) {
                        lines.add(iterator.nextLine());
                    }
                    // The header is rewritten even when no name changed, e.g. when no
                    // configuration line exists, and every line, including the last, is followed
                    // by the platform line separator.
                    File modifiedFile = new File(sensorFile.getAbsolutePath());
                    FileWriter writer = new FileWriter(modifiedFile);
                    writer.write(firstLine + lineSeparator);
                    for (String line : lines) {
                        writer.write(line + lineSeparator);
                    }
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    logger.error("Unable to create file, maybe no writing permission within the current directory");
                    modifiedSuccessful = false;
                }
            }
        }
        return modifiedSuccessful;

    }
}
