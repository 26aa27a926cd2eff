/*
 * Extends the plain forwarder so that XsensDataPayload updates are written to a sensor log file
 * instead of being forwarded, while every other update type still goes through
 * UpdateForwarder.handleContext. The constructor opens the file through an AsyncFileWriter; if no
 * file is given or opening fails, writer stays null and raw payloads are dropped without a log
 * entry. The first payload binds the recorder to its source UUID, and a later payload from another
 * source raises a RuntimeException.
 */
package at.ixdavan.bauinf.forwarder;

import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.XsensDataPayload;
import at.ixdavan.bauinf.io.AsyncFileWriter;
import at.ixdavan.bauinf.io.SensorLogFile;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.xsens.TimestampValidator;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This is a forwarder that also records incoming raw data updates to a file.
 */
public class RecordingForwarder extends UpdateForwarder {
	private static final Logger log2 = Logger.getLogger( RecordingForwarder.class );
	private static final UUID NO_UUID = new UUID(0L, 0L);

	/**
	 * Static, so each constructor call with a file replaces it for every instance; it labels each
	 * line written.
	 */
	private static SensorId recordingSensor = new SensorId( SensorType.XSENS_MTI, "remote" );

	private UUID recordingSource = NO_UUID;
	private TimestampValidator formatter;
	private SensorLogFile writer;

	/**
	 * Records the raw data from the network to the given file.
	 *
	 * @param file
	 *            the file to write
	 * @param type
	 *            the type of the recorded sensor
	 */
	public RecordingForwarder( File file, SensorType type ) {
		super();

		if(file != null) {
			try {
				formatter = new TimestampValidator( false );
				recordingSensor = new SensorId( type, "remote" );
				writer = SensorLogFile.create(
					new AsyncFileWriter( file ), recordingSensor );
			}
			catch( IOException e ) {
				log2.error( "could not open file for writing: " + file, e );
			}
		}
	}

	@Override
	public void handleContext( DataUpdate update ) {
		// Raw payloads never reach super, so they are neither distributed to peers nor added to
		// the history.
		if( update instanceof XsensDataPayload ) {
			if( writer != null ) {
				XsensDataPayload payload = ((XsensDataPayload) update);
				// Binding runs before formatting, so a payload from a second source throws before
				// anything is written.
				bindSource( payload );
				String data = formatter.format( payload.getData() );
				writer.write( recordingSensor, data );
			}
		}
		else {
			super.handleContext( update );
		}
	}

	private void bindSource( XsensDataPayload payload ) {
		final UUID sourceUuid = payload.getUuid();
		assert(!sourceUuid.equals( NO_UUID ));

		// bindSource treats NO_UUID as no source bound yet; the first source seen is kept for the
		// life of this instance.
		if( recordingSource.equals( NO_UUID ) ) {
			recordingSource = sourceUuid;
		}
		else if( !recordingSource.equals( sourceUuid ) ) {
			String msg = "Already writing data from " + recordingSource
				+ " to file, cannot write data from " + sourceUuid;
			throw new RuntimeException( msg );
		}
	}

}
