package at.ixdavan.bauinf.forwarder;

import at.ixdavan.bauinf.comm.PeerAddress;
import at.ixdavan.bauinf.comm.UpdateDistributor;
import at.ixdavan.bauinf.forwarder.updates.CartesianPositionPayload;
import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.GlobalPositionUpdate;
import at.ixdavan.bauinf.forwarder.updates.MessagePayload;
import at.ixdavan.bauinf.forwarder.updates.PositionPayload;
import at.ixdavan.bauinf.forwarder.updates.UtmPositionPayload;
import at.ixdavan.bauinf.message.Message;
import at.ixdavan.bauinf.message.MessageListener;
import at.ixdavan.bauinf.message.MessageRegistry;
import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UniqueBoundedQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>
 * {@link UpdateForwarder} receives {@link DataUpdate} objects and accepts
 * positions from the local track. The {@link UpdateForwarder} then provides
 * this information to the distributor.
 * </p>
 * <p>
 * Received updates are sent into the upper layer forwarder. New updates from
 * other devices are also distributed to other peers. The forwarder keeps a
 * short memory of which packets it has distributed before.
 * </p>
 * <p>
 * Local positions are sent globalized if available, as UTM if the
 * <code>network_send_global_as_utm</code> parameter is set, and in local
 * coordinates if the <code>network_send_local_coordinates</code> parameter is
 * set.
 * </p>
 * <p>
 * The update forwarder acts as {@link MessageListener} and distributes all
 * messages that originate from this device.
 * </p>
 */
public class UpdateForwarder implements at.ixdavan.bauinf.comm.MessageListener, MessageListener, PositionListener {
	/** how many packages are kept in memory */
	public static final int HISTORY_SIZE = 500;

	private static final Logger log = Logger.getLogger( UpdateForwarder.class );

	/** <code>true</code> if global positions should be sent as UTM */
	public static final boolean sendGlobalAsUtm = ConfigRegistry.getConfig( "General" )
			.getBoolean( "network_send_global_as_utm", false );
	/** <code>true</code> if local positions should be sent in local coordinates */
	public static final boolean sendLocalCoordinates = ConfigRegistry.getConfig( "General" )
			.getBoolean( "network_send_local_coordinates", false );

	private UpdateDistributor distributor;

	/**
	 * Memory of the last 500 updates sent or announced, used to tell new updates from repeats.
	 */
	private final UniqueBoundedQueue<DataUpdate> history = new UniqueBoundedQueue<>(
			HISTORY_SIZE );
	/**
	 * Keeps every remote update ever accepted, unbounded, so a newly connected peer can receive
	 * them all.
	 */
	private final Vector<DataUpdate> receivedUpdates = new Vector<>();
	/**
	 * Positions and messages produced on this device, also unbounded, replayed to each new peer
	 * before the received updates.
	 */
	private final Vector<DataUpdate> localUpdates = new Vector<>();
	private PositionTrack localTrack = null;

	private final UpperLayerForwarder upperForwarder;

	public UpdateForwarder() {
		this.upperForwarder = UpperLayerForwarder.create();
	}

	/**
	 * Replaces the local position source. If the provider was set previously,
	 * it is unregistered. The snapshot parameter indicates if the positions
	 * already contained in the new position provider are forwarded.
	 *
	 * @param provider
	 *            the source to track
	 * @param snapshot
	 *            forward the positions already contained in the provider
	 *
	 * @return the old position provider or null if there wasn't any
	 */
	public PositionTrack replacePositionProvider( PositionTrack provider, boolean snapshot ) {
		PositionTrack oldTrack = localTrack;
		// The new track is stored before the old one is unregistered, so positions from the new
		// track pass the local-track check in onPosition.
		localTrack = provider;
		if( oldTrack != null ) {
			oldTrack.unregisterTrack( this );
		}

		// Registers this forwarder with the new track; the snapshot is taken even when it is not
		// forwarded, and a null provider throws here.
		List<TimestampedPosition> trackList = provider.takeSnapshot( this, snapshot );
		if( snapshot ) {
			for( TimestampedPosition position : trackList ) {
				onPosition( provider, position );
			}
		}

		return oldTrack;
	}

	@Override
	public void handleContext( DataUpdate update ) {
		UUID localId = update.getUuid();
		log.debug( "received data update " + update.toString() );
		// The update's UUID is compared with this device's id, so updates that return to us are
		// never passed on again.
		final boolean isLocal = localId.equals( ApplicationState.getDeviceId() );
		final boolean isKnown = history.contains( update );
		// The upper layer gets every update, including repeats and our own; the flags let it
		// decide what to apply.
		upperForwarder.enqueue( new UpdateEvent( update, isKnown, isLocal ) );

		if( !isKnown && !isLocal ) {
			receivedUpdates.add( update );
			// Forced because the history check has already been done; the send must not be blocked
			// a second time.
			if( !distribute( update, true ) ) {
				if( log.isDebugEnabled() ) {
					log.debug( "update not forwarded " + update );
				}
			}
		}
	}

	@Override
	public void onPosition( TrackOwner provider, TimestampedPosition position ) {
		UUID localId = ApplicationState.getDeviceId();
		// Only tracks of this device may feed the forwarder; remote positions arrive through
		// handleContext instead.
		if( !(provider instanceof PositionTrack)
				|| !((PositionTrack) provider).getDeviceId().equals( localId ) ) {
			throw new IllegalArgumentException( "position provider is not a local track: " + provider );
		}

		PositionPayload update;
		// Local coordinates are used when the setting asks for them or when no global fix exists;
		// otherwise the global form is sent, as UTM or latitude/longitude.
		if( sendLocalCoordinates || !position.hasGlobal() ) {
			update = new CartesianPositionPayload( localId, position );
		}
		else {
			if( sendGlobalAsUtm ) {
				update = new UtmPositionPayload( localId, position );
			}
			else {
				update = new GlobalPositionUpdate( localId, position );
			}
		}

		// Equal payloads are sent once; equality comes from DataUpdate.equals, so the source id,
		// timestamp and coordinates decide it.
		if( !localUpdates.contains( update ) ) {
			localUpdates.add( update );
			distribute( update, false );
		}
	}

	@Override
	public void onMessage( Message message ) {
		final MessagePayload update = new MessagePayload( message );
		final UUID localId = ApplicationState.getDeviceId();

		// Messages from other devices are ignored here; they reach the peers through
		// handleContext.
		if( message.getOriginator().equals( localId ) ) {
			if( !localUpdates.contains( update ) ) {
				localUpdates.add( update );
				distribute( update, false );
			}
		}
	}

	public boolean containsUpdate( DataUpdate update ) {
		return history.contains( update );
	}

	/**
	 * Sets the distribution instance and clears the history. If the
	 * distributor is not set after creation of this class, updates will not be
	 * forwarded.
	 *
	 * @param m
	 *            the distribution instance
	 */
	public void setDistributor( UpdateDistributor m ) {
		this.distributor = m;
		// The history is cleared so the new distributor is sent updates the old one had already
		// received.
		this.history.clear();
	}

	/**
	 * This is invoked when a new connection is established. The data which is
	 * received from local sources and external sources is sent to the new
	 * connection.
	 */
	@Override
	public void handlePeer( PeerAddress peer ) {
		if( distributor == null ) {
			log.error( "new connection available but no update distributor" );
			return;
		}

		// Local updates are copied before the received ones, so a new peer sees this device's
		// state first.
		ArrayList<DataUpdate> contextToSend = new ArrayList<>( localUpdates );
		contextToSend.addAll( receivedUpdates );

		for( DataUpdate update : contextToSend ) {
			// Each replayed update is marked known so a later distribute call without force does
			// not send it to everyone again.
			history.put( update );
			distributor.acceptPeer( update, peer );
		}
		log.debug( "sent data to new connection. # of updates sent: " + contextToSend.size() );
	}

	/**
	 * Tries to distribute the update to the distributor. If force is true, the
	 * distribution happens no matter whether the update was already sent before
	 * or not. If the distributor is not set, the updates are not forwarded.
	 *
	 * @param update
	 *            the update to forward
	 *
	 * @param force
	 *            (re-)send the update even if this device has already sent the
	 *            update
	 *
	 * @return <code>true</code> if the update was distributed
	 */
	private boolean distribute( DataUpdate update, boolean force ) {
		boolean wasDistributed = false;
		if( distributor != null ) {
			// Without force, an update already in the history is skipped, and false is returned.
			if( force || !history.contains( update ) ) {
				distributor.handleContext( update );
				history.put( update );
				wasDistributed = true;

				log.debug( "distribute: " + update );
			}
		}
		else {
			log.debug( "data update distribution not possible: distributor == null" );
		}

		return wasDistributed;
	}

	/**
	 * Disposes the forwarder resources. Unregisters local position tracks and
	 * unsubscribes from the message bus.
	 */
	public void dispose() {
		if( localTrack != null ) {
			localTrack.unregisterTrack( this );
		}
		MessageRegistry registry = ApplicationState.getMessageBus();
		if( registry != null ) {
			registry.removeListener( this );
		}

		// Clears the history as well, and later updates are then only logged and not sent.
		setDistributor( null );
		upperForwarder.stop();

		history.clear();
		receivedUpdates.clear();
		localUpdates.clear();
	}

	@Override
	public void finalize() {
		// Relies on the garbage collector; dispose stops the upper forwarder thread and should be
		// called explicitly.
		this.dispose();
	}
}
