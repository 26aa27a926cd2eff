package at.ixdavan.bauinf.forwarder;

import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.forwarder.updates.XsensDataPayload;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.xsens.command.MeasurementMessage;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * Sends raw data from the source to the network as {@link XsensDataPayload}
 * instances.
 */
public class RawDataSender implements Runnable {
	private static final Logger log = Logger.getLogger( RawDataSender.class );
	/**
	 * Read once when the class loads, so changing the setting needs a restart; the constructor
	 * only warns and still builds a working sender.
	 */
	private static final boolean sendRawDataEnabled = ConfigRegistry
			.getConfig( "General" ).getBoolean( "network_send_raw_data", false );

	private final SensorSource source;
	private final NetworkManager network;

	/**
	 * Creates a new instance with the given source and target.
	 *
	 * @param source
	 *            the source that provides sensor data
	 * @param network
	 *            the object to send the data over
	 */
	public RawDataSender( SensorSource source, NetworkManager network ) {
		this.source = source;
		this.network = network;

		if( !sendRawDataEnabled ) {
			String message = "network_send_raw_data is set to false but new instance of "
					+ getClass().getName() + " is created.";
			log.warn( message );
		}
	}

	/**
	 * Starts a new thread that continuously waits for new data to be available
	 * in the source and immediately sends it over the network.
	 *
	 * @param daemon
	 *            <code>true</code> if the thread should be a daemon thread
	 */
	public void start( boolean daemon ) {
		// Each call starts another thread on the same queue, so two starts split samples between
		// the threads rather than duplicating them.
		Thread thread = new Thread( this );
		thread.setDaemon( daemon );
		thread.start();
	}

	/**
	 * Continuously waits for new sensor data and immediately sends it over the
	 * network.
	 */
	@Override
	public void run() {
		BlockingQueue<SensorCommand[]> queue = source.createQueue();

		// Runs until the JVM exits; an interrupt is logged and the loop keeps waiting, so the
		// thread cannot be stopped this way.
		while( true ) {
			try {
				SensorCommand[] sample = queue.take();
				sendSamples( sample );
			}
			catch( InterruptedException e ) {
				log.debug( "waiting for data should never be interrupted", e );
			}
		}
	}

	/**
	 * Every command must be a MeasurementMessage; any other type throws ClassCastException, which
	 * the catch turns into one log entry and drops the rest of that batch.
	 */
	private void sendSamples( SensorCommand[] xsensSamples ) {
		try {
			for( SensorCommand sample : xsensSamples ) {
				XsensDataPayload data = new XsensDataPayload( (MeasurementMessage) sample );
				this.network.handleContext( data );
			}
		}
		catch( Exception e ) {
			// Catches all exceptions so a failed send never ends the sending thread; the failed
			// samples are not retried.
			log.error( "Could not send raw data over network.", e );
		}
	}

}
