/*
 * Receives the UpdateEvents that UpdateForwarder enqueues and handles them in processUpdate.
 * Remote position payloads not already known go to a RemoteTrack per source UUID; unknown message
 * payloads are posted to the message bus; other update types are only logged. It also counts
 * global positions that waited for a missing coordinate transform and asks all tracks to flush
 * once one is available.
 */
package at.ixdavan.bauinf.forwarder;

import at.ixdavan.bauinf.forwarder.updates.MessagePayload;
import at.ixdavan.bauinf.forwarder.updates.PositionPayload;
import at.ixdavan.bauinf.message.Message;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.QueueProcessor;

import java.util.HashMap;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Dispatches {@link at.ixdavan.bauinf.forwarder.updates.DataUpdate} objects
 * into the application.
 */
public class UpperLayerForwarder extends QueueProcessor<UpdateEvent> {
	static final Logger log = Logger.getLogger( UpperLayerForwarder.class );

	private HashMap<UUID, RemoteTrack> remoteDevices = new HashMap<>();
	/**
	 * Counts payloads queued since the last flush; retryWaiting walks the tracks only while it is
	 * positive.
	 */
	private int waitingCount = 0;

	public static UpperLayerForwarder create() {
		UpperLayerForwarder forwarder = new UpperLayerForwarder();

		forwarder.start( "upper layer forwarder" );
		return forwarder;
	}

	@Override
	protected void clearDevices() {
		this.remoteDevices.clear();
	}

	@Override
	protected void processUpdate( UpdateEvent event ) {
		if( event.update instanceof PositionPayload ) {
			// isNew is filled from UpdateForwarder's history check, so true means the update was
			// seen before and is skipped here.
			if( !event.isLocal && !event.isNew ) {
				// handle remote positions here
				forwardToDevice( (PositionPayload) event.update, ((PositionPayload) event.update).getUuid() );
			}
		}
		else if( event.update instanceof MessagePayload ) {
			if( !event.isNew ) {
				Message msg = ((MessagePayload) event.update).getMessage();
				ApplicationState.getMessageBus().addMessage( msg );
			}
		}
		else {
			log.debug( "update was instance of " + event.update.getClass()
					.getName() );
		}
	}

	private void forwardToDevice( PositionPayload update, UUID sourceId ) {
		RemoteTrack track = this.remoteDevices.get( sourceId );
		// A new source gets its track registered with the position provider once; later payloads
		// reuse it from the map.
		if( track == null ) {
			track = new RemoteTrack( sourceId, this );
			this.remoteDevices.put( sourceId, track );
			ApplicationState.getPositionProvider().addTrack( track.getTrack() );
		}

		track.addUpdate( update );
	}

	final void markMappingMissing() {
		waitingCount++;
		log.warn( "no valid mapping available, waiting position updates: " + waitingCount );
	}

	final void retryWaiting() {
		if( waitingCount > 0 ) {
			for( RemoteTrack track : this.remoteDevices.values() ) {
				track.flushPending();
			}

			waitingCount = 0;
		}
	}

}
