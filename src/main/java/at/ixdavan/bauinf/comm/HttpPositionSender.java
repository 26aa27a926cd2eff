/*
 * Streams positions to an HTTP server from a daemon thread started in the constructor. An XML
 * encoder collects positions: it is either seeded from a PositionTrack snapshot or registered as
 * the TrackOwner's source. Each round, the loop opens a connection, encodes the pending batch,
 * posts it and removes the sent positions from the encoder. When nothing is pending but a position
 * has been seen, the last one is re-sent with a fresh timestamp about once a second. stop ends the
 * loop, which then closes the client and unregisters the encoder from its owner.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.io.XmlPositionEncoder;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.net.URL;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;

/**
 * Reads positions from a position track, generates xml encoding from them
 * and sends them to a HTTP server
 */
public class HttpPositionSender implements Runnable
{
	/**
	 * The pause between rounds is 1 s, raised to 5 s for the round after a failed send.
	 */
	private static final long SEND_INTERVAL_MS = 1000;
	private static final long ERROR_BACKOFF_MS = 5000;

	private static final boolean ENABLE_RETRANSMIT = true;
	private static final long RETRANSMIT_INTERVAL_MS = 1000;

	private static final boolean DEBUG_MODE = false;
	
	private static final int BATCH_SIZE = 1000;
	
	private static final int MAX_FAILURES = Integer.MAX_VALUE;
	
	private static final Logger LOG = Logger.getLogger(HttpPositionSender.class);
	
	private boolean running = true;
	
	/**
	 * Counts consecutive failed connects and resets on each successful connect. Reaching
	 * MAX_FAILURES calls stop.
	 */
	private int failureCount = 0;

	/**
	 * Holds the newest position from the last non-empty batch. It is the source for retransmits
	 * and the comparison point for labeling a log line in logSend.
	 */
	private TimestampedPosition lastPosition = null;
	/**
	 * Starts at 0, so the first retransmit check passes as soon as lastPosition is set.
	 */
	private long lastSentTime = 0;
		
	private final XmlPositionEncoder batchSource;
	private final TrackOwner positionSource;
	private final HttpSender httpClient;
	
	private Thread thread;
	
	private HttpPositionSender(
		XmlPositionEncoder source, TrackOwner trackOwner, URL destination)
	{
		batchSource = source;
		positionSource = trackOwner;
		
		httpClient = new HttpSender(destination);

		// Every field the loop reads is assigned above, because run may start on the new thread
		// before this constructor returns.
		thread = new Thread(this, "HTTP Post Thread");
		thread.setDaemon(true);
		thread.start();
	}
	
	public HttpPositionSender(PositionTrack track, URL url) throws ParserConfigurationException
	{
		this(createEncoder(track, track.getDeviceId()), track, url);
	}
	
	public HttpPositionSender(
		TrackOwner update, UUID deviceId, URL destination) throws ParserConfigurationException
	{
		this(createEncoder(update, deviceId), update, destination);
	}
	
	private static XmlPositionEncoder createEncoder(TrackOwner trackOwner, UUID deviceId)
		throws ParserConfigurationException
	{
		XmlPositionEncoder encoder = new XmlPositionEncoder(deviceId);
		
		// A PositionTrack has its current snapshot fed into the encoder here. Any other owner gets
		// the encoder as its source instead.
		if (trackOwner instanceof PositionTrack)
		{
			PositionTrack posTrack = (PositionTrack) trackOwner;
			List<TimestampedPosition> data = posTrack.takeSnapshot(encoder, true);
			for (TimestampedPosition pos : data)
				encoder.onPosition(posTrack, pos);
		}
		// register the encoder
		else
			trackOwner.setSource(encoder);
		
		return encoder;
	}

	@Override
	public void run()
	{
		while (running)
		{
			// limit the sending speed
			long millis = SEND_INTERVAL_MS;
			
			// A round does work only when positions are pending or a retransmit is due. Otherwise
			// it just sleeps.
			if (batchSource.hasPositions() || shouldRetransmit())
			{
				if (httpClient.connect())
				{
					// A successful connect clears the failure streak, even if the send that
					// follows fails.
					failureCount = 0;
					
					List<TimestampedPosition> data = collectPositions();
					
					if (data.size() > 0)
					{						
						String message = batchSource.encode(data);
						
						// A null encoding skips the send and leaves the positions in the encoder
						// for the next round.
						if (message != null)
						{
							boolean sent = httpClient.send(message);
							httpClient.close();
							
							if (sent)
								logSend(data, message);
							else
							{
								// The unsent positions stay in the encoder and are tried again
								// after the longer pause.
								millis = ERROR_BACKOFF_MS;
								LOG.error("sending failed, message: " + message);
							}
						}
					}
					httpClient.close();
				}
				else
				{
					failureCount++;
					if (failureCount >= MAX_FAILURES)
					{
						LOG.fatal(
							"No connection to server could be established in time, breaking up ... ");
						// stop only clears the flag and interrupts, so the error line below still
						// runs and the loop exits at its next check.
						stop();
					}
					
					LOG.error("Failed to open connection to server, current positions have not been sent yet");
				}
			}
			
			if (millis > 0)
			{
				try
				{
					// stop interrupts this sleep, so the loop rechecks running without waiting out
					// the pause.
					Thread.sleep(millis);
				}
				catch (InterruptedException ignoredException)
				{
					LOG.error("HTTP Sending thread interrupted");
				}
			}
		}
		
		httpClient.close();
		positionSource.unregisterTrack(batchSource);
	}

	private void logSend(List<TimestampedPosition> batch, String message)
	{
		// Positions leave the encoder only here, after a successful send, and lastSentTime
		// restarts the retransmit clock.
		boolean removed = batchSource.removePositions(batch);
		lastSentTime = System.currentTimeMillis();

		if (LOG.isDebugEnabled())
		{
			// A failed removal is labeled a retransmit when the batch is a single position
			// matching lastPosition's global coordinates, as a retransmitted copy does. Any other
			// failed removal is logged as a failure.
			String logLine = "sent successfully, " + (
				removed ? "removed successfully, " : (
					batch.size() == 1 && lastPosition != null &&
					batch.get(0).getGlobal().equals(lastPosition.getGlobal())) ? 
					"was retransmit, " : "removing sent positions failed, ");
			logLine += " message: " + message;
			
			LOG.debug(logLine);
		}
	}
	
	private List<TimestampedPosition> collectPositions()
	{
		List<TimestampedPosition> data = batchSource.getPositions();
		if (data.size() > 0)
		{
			// Remembers the last entry of the batch as the candidate for later retransmits.
			lastPosition = data.get(data.size() - 1);
		}
		else if (shouldRetransmit())
		{
			// Copies lastPosition and stamps it with the current time in seconds. For example, 12
			// 345 ms becomes 12.345.
			TimestampedPosition position = new TimestampedPosition(lastPosition);
			position.timestamp = System.currentTimeMillis() / 1000.0;
			data.add(position);
			LOG.debug("retransmit position " + lastPosition);
		}
		
		return data;
	}
	
	private boolean shouldRetransmit()
	{
		// For example, a last send at 10 000 ms and a current time of 11 200 ms gives 1 200, which
		// is at least 1 000, so a retransmit is due.
		return ENABLE_RETRANSMIT && lastPosition != null
			&& System.currentTimeMillis() - lastSentTime >= RETRANSMIT_INTERVAL_MS;
	}
	
	public void stop()
	{
		running = false;
		if (thread != null)
			thread.interrupt();
	}
}
