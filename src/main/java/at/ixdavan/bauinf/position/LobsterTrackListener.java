/*
 * Starts sending this device's track to a server whose URL comes from configuration. The URL is
 * read once; if it is missing or malformed, the problem is logged and the listener stays
 * unconfigured. It keeps at most one sender, created for the first added track whose device id
 * matches this device; stop discards that sender so a later matching track can get a new one.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.comm.HttpPositionSender;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Configuration;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;

public class LobsterTrackListener implements TrackListener {
	
	private static final String SERVER_URL_KEY = "lobster_server_url";
	private static final Logger LOG = Logger.getLogger(LobsterTrackListener.class);
	
	private HttpPositionSender sender = null;
	private final URL serverUrl;
	
	public LobsterTrackListener() {
		Configuration config = ConfigRegistry.getConfig("General");
		URL url;
		
		if (config.hasProperty(SERVER_URL_KEY)) {
			String urlVal = config.getProperty(SERVER_URL_KEY, "127.0.0.1");
			
			try {
				url = new URL(urlVal);
			} catch (MalformedURLException mue) {
				LOG.error("invalid URL to server: " + urlVal, mue);
				// A null URL makes isConfigured false, so onTrackAdded never creates a sender.
				url = null;
			}
		}
		else {
			LOG.error("missing parameter: " + SERVER_URL_KEY);
			url = null;
		}
		this.serverUrl = url;
	}

	public boolean isConfigured() {
		return this.serverUrl != null;
	}

	@Override
	public void onTrackAdded(PositionTrack track) {
		UUID myDeviceId = ApplicationState.getDeviceId();

		// Tracks of other devices, and any tracks added while a sender exists, are ignored.
		if (sender == null 
				&& track.getDeviceId().equals(myDeviceId)
				&& isConfigured()) 
		{
			try {
				sender = new HttpPositionSender(track, serverUrl);
			} catch (ParserConfigurationException e) {
				// On failure, sender stays null, so the next matching track tries again.
				LOG.error("could not setup position sending to " + serverUrl, e);
			}
		}
	}
	
	public void stop() {
		if (sender != null) {
			sender.stop();
			sender = null;
		}
	}
}
