/*
 * Ties a tab-separated line parser to a NavPosLLHCmd prototype and a consumer, and supplies the
 * matching column header.
 */
package at.ixdavan.bauinf.sensor.ublox;

import at.ixdavan.bauinf.io.TabSeparatedSensorLineParser;
import at.ixdavan.bauinf.player.DataConsumer;

import java.util.ArrayList;
import java.util.List;

public class UbloxDataWriter extends TabSeparatedSensorLineParser {

    public UbloxDataWriter(final DataConsumer consumer) {
        super(new NavPosLLHCmd(), consumer);
    }

    public static List<String> header() {
        final List<String> header = new ArrayList<String>();
        // Column order follows the FIELD_ indices 0 to 6 of NavPosLLHCmd.
        header.add("# iTOW\tlon\tlat\theightElipsoid\theightMSL\thorizontalAccuracy\tverticalAccuracy");
        return header;
    }

}
