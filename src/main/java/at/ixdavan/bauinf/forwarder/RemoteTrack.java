/*
 * Publishes positions received from one remote device as a local position track. Cartesian
 * payloads are published directly; global and UTM payloads need the local-to-global transform from
 * ApplicationState, and while it is missing they are queued and the owning UpperLayerForwarder
 * counts them. Once a transform exists, the next global payload on any track makes the forwarder
 * flush every track's queue before that payload is applied, so queued positions are published
 * ahead of newer ones. After stop, incoming updates are ignored.
 */
package at.ixdavan.bauinf.forwarder;

import at.ixdavan.bauinf.forwarder.updates.CartesianPositionPayload;
import at.ixdavan.bauinf.forwarder.updates.GlobalPositionUpdate;
import at.ixdavan.bauinf.forwarder.updates.PositionPayload;
import at.ixdavan.bauinf.forwarder.updates.UtmPositionPayload;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.position.AbstractPositionSource;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class RemoteTrack extends AbstractPositionSource {
	private boolean closed = false;
	/**
	 * Global or UTM payloads held until a transform exists; emptied by flushPending and stop.
	 */
	private List<PositionPayload> pendingUpdates = new ArrayList<>();

	private final UpperLayerForwarder forwarder;
	private final String name;

	public RemoteTrack( UUID srcId, UpperLayerForwarder forwarder ) {
		super( srcId );
		this.forwarder = forwarder;
		this.name = "Remote Device #" + srcId;
	}

	public void addUpdate( PositionPayload update ) {
		assert (update.getUuid().equals( this.getTrack().getDeviceId() ));
		if( closed ) {
			return;
		}

		if( update instanceof GlobalPositionUpdate ||
				update instanceof UtmPositionPayload ) {

			CoordinateTransform referenceMap = ApplicationState.getLocalToGlobal();

			if( referenceMap != null ) {
				// Flushing first keeps publication order: queued older positions go out before
				// this one.
				forwarder.retryWaiting(); // this is the moment we can flush our pending updates
				applyUpdate( update, referenceMap );
			}
			else {
				this.pendingUpdates.add( update );
				forwarder.markMappingMissing();
			}
		}
		else {
			assert (update instanceof CartesianPositionPayload);
			this.publish( new TimestampedPosition( update.getPosition() ) );
		}
	}

	final void flushPending() {
		// Reached through retryWaiting, which addUpdate calls only after seeing a non-null
		// transform.
		CoordinateTransform referenceMap = ApplicationState.getLocalToGlobal();

		if( this.pendingUpdates.size() > 0 ) {
			for( PositionPayload update : this.pendingUpdates ) {
				applyUpdate( update, referenceMap );
			}

			this.pendingUpdates.clear();
		}
	}

	private void applyUpdate( PositionPayload update, CoordinateTransform referenceMap ) {
		final TimestampedPosition remotePosition = update.getPosition();
		if( remotePosition.hasGlobal() ) {
			// Converts the global coordinate back into local coordinates, then copies the remote
			// position and sets the converted vector on the copy.
			Vector3D localPos = referenceMap.inverseTransform( remotePosition.getGlobal() );
			TimestampedPosition convertedUpdate = new TimestampedPosition( remotePosition );
			convertedUpdate.set( localPos );
			this.publish( convertedUpdate );
		}
		else {
			UpperLayerForwarder.log.error( "remote position is not globalized, discard it" );
		}
	}

	@Override
	public void stop() {
		super.getListenerCount();
		pendingUpdates.clear();
		this.closed = true;
	}

	@Override
	public String getName() {
		return getId();
	}

	@Override
	public String getId() {
		return name;
	}

}
