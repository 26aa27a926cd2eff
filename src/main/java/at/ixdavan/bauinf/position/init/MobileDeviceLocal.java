/*
 * Runs the mobile side of the initialization as a MobileState machine that feeds positions from a
 * local PositionTrack to a PositionCallback control device. Commands from the control device
 * arrive through the MobileDevice methods and move the state, and onTrackPosition picks from the
 * current state which callback each track position goes to. The track may be attached before or
 * after the initial position request; WAIT_FOR_TRACK holds the request until attachLocalTrack
 * runs. Listeners receive the old and new state on every change after the first.
 */
package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ObserverList;
import at.ixdavan.bauinf.utils.ObserverNotifier;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * the houses the side of an initialization on a mobile device while the control
 * desk was assigned
 * 
 */
public class MobileDeviceLocal implements MobileDevice {

	private static final Logger logger = Logger
			.getLogger("at.ixdavan.bauinf.position.init.MobileDeviceLocal");

	private MobileState state;
	private PositionCallback controlDevice;
	private PositionTrack localTrack;
	private PositionListener positionListener;
	/**
	 * Ensures onFinalPosition is sent only for the first position after the final request.
	 */
	private boolean initialPositionSent = false;

	private final ObserverList<MobileStateListener> listeners;

	public MobileDeviceLocal() {
		// Runs before listeners is assigned, which works only because the first change has a null
		// old state and dispatches nothing.
		setState(MobileState.WAIT_FOR_CONTROL_DEVICE);
		listeners = new ObserverList<MobileStateListener>(
				new ObserverNotifier<MobileStateListener>() {
					@Override
					public void dispatch(MobileStateListener listener,
							Object... params) {
						listener.onStateChanged((MobileDevice) params[0],
								(MobileState) params[1], (MobileState) params[2]);
					}
				});
	}

	public boolean addListener(MobileStateListener listener) {
		return listeners.add(listener);
	}

	public boolean removeListener(MobileStateListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * @param presistentTrack
	 *            newly available local track
	 */
	public void onLocalTrackAvailable(PositionTrack presistentTrack) {
		logger.debug("local track available");
		attachLocalTrack(presistentTrack);
	}

	/**
	 * @param controlDevice
	 *            available control desk
	 */
	public void onControlDeviceAvailable(PositionCallback controlDevice) {
		logger.debug("control device available");
		this.controlDevice = controlDevice;
		// The state is set before onRegistered because a control device such as ControlDeviceLocal
		// replies synchronously with onRegistrationConfirmed, which is accepted only in
		// REGISTRATING.
		setState(MobileState.REGISTRATING);
		this.controlDevice.onRegistered();
	}

	// MobileDevice methods
	/** switches to WAIT_FOR_INITIAL_POSITION_REQUEST */
	@Override
	public void onRegistrationConfirmed() {
		logger.debug("posted: registration confirmation");
		if (state == MobileState.REGISTRATING) {
			setState(MobileState.WAIT_FOR_INITIAL_POSITION_REQUEST);
		} else {
			logger.error("received registration confirmation while in state: "
					+ state);
		}
	}

	/**
	 * posts initial position on control desk as soon as init procedure starts
	 */
	@Override
	public void onInitialPositionRequested() {
		logger.debug("posted: initial position request");
		if (state == MobileState.WAIT_FOR_INITIAL_POSITION_REQUEST) {
			// Without a track the request waits in WAIT_FOR_TRACK and the desk is told; with one,
			// the next track position becomes the initial position.
			if (localTrack == null) {
				setState(MobileState.WAIT_FOR_TRACK);
				controlDevice.onInitialPositionRequested(); // callback to tell
															// the control desk
															// that the modem
															// is calibrating
			} else {
				setState(MobileState.SENDING_INITIAL_POSITION);
			}
		} else {
			logger.error("wrong state (" + state
					+ ") for initial position request");
		}

	}

	/** switches to INIT_WALK_ONGOING */
	@Override
	public void onInitWalkStartCommand() {
		logger.debug("posted: start initial walk command");
		if (state == MobileState.WAIT_FOR_INIT_WALK_START) {
			setState(MobileState.INIT_WALK_ONGOING);
		} else {
			logger.error("wrong state (" + state
					+ ") for start initial walk command");
		}
	}

	/**
	 * switches to WAIT_FOR_INIT_WALK_COMPLETION
	 */
	@Override
	public void onFinalInitWalkRequested() {
		logger.debug("posted: final init walk position request");
		if (state == MobileState.INIT_WALK_ONGOING) {
			setState(MobileState.WAIT_FOR_INIT_WALK_COMPLETION);
		} else {
			logger.error("wrong state (" + state
					+ ") for final init walk position request");
		}
	}

	/** switches to INITIALIZATION_COMPLETED */
	@Override
	public void onInitWalkCompleted() {
		logger.info("posted: init walk completed");
		// WAIT_FOR_INIT_WALK_START is accepted because a single-point ControlDeviceLocal completes
		// right after onTrackAssigned, before any start command.
		if (state == MobileState.INIT_WALK_ONGOING
				|| state == MobileState.WAIT_FOR_INIT_WALK_COMPLETION
				|| state == MobileState.WAIT_FOR_INIT_WALK_START) {
			setState(MobileState.INITIALIZATION_COMPLETED);
		} else {
			logger.error("wrong state (" + state
					+ " for init walk completed notification");
		}
	}

	@Override
	public void onStartWithoutInitWalk() {
		// this command is only usable as long as no init walk was started
		if (state == MobileState.REGISTRATING
				|| state == MobileState.WAIT_FOR_INITIAL_POSITION_REQUEST) {
			// From here on each track position goes to onStatusUpdate.
			setState(MobileState.INITIALIZATION_COMPLETED);
		} else {
			logger.error("wrong state (" + state
					+ " for start without init walk");
		}
	}

	@Override
	public UUID getUuid() {
		// The id is application-wide, so every instance returns the same UUID.
		return ApplicationState.getDeviceId();
	}

	@Override
	public void shutdown() {
		// The state change is dispatched before listeners are cleared, so they still see
		// SHUTTING_DOWN; the shutdown is then passed to the control device through
		// onInitWalkStart.
		setState(MobileState.SHUTTING_DOWN);
		if (localTrack != null && positionListener != null) {
			localTrack.unregisterTrack(positionListener);
			positionListener = null;
			localTrack = null;
		}
		listeners.clear();
		if (controlDevice != null) {
			controlDevice.onInitWalkStart();
		}
	}

	/**
	 * @return current initialization state
	 */
	public MobileState getState() {
		return state;
	}

	/**
	 * set new state and propagate ...
	 * 
	 * @param newState
	 *            the new initialization state
	 */
	private synchronized void setState(MobileState newState) {
		// Setting the same state again does nothing: no log and no dispatch.
		if (this.state != newState) {
			logger.debug("changing state " + state + " -> " + newState);
			MobileState oldState = this.state;
			this.state = newState;
			if (oldState != null) {
				listeners.dispatch(this, oldState, newState);
			}
		}
	}

	private void onTrackPosition(TimestampedPosition position) {
		logger.debug("position from track " + position);

		if (state == MobileState.SENDING_INITIAL_POSITION) {
			// The state moves before onTrackAssigned because ControlDeviceLocal answers
			// synchronously with onInitWalkStartCommand, which is accepted only in
			// WAIT_FOR_INIT_WALK_START; further positions are discarded until that command
			// arrives.
			setState(MobileState.WAIT_FOR_INIT_WALK_START);
			controlDevice.onTrackAssigned(position);
		} else if (state == MobileState.INIT_WALK_ONGOING) {
			// Every position during the walk is forwarded; a ControlDeviceLocal may end the walk
			// itself once the walked distance reaches the configured one.
			controlDevice.onInitialPosition(position);
		} else if (state == MobileState.WAIT_FOR_INIT_WALK_COMPLETION) {
			// the final position is forwarded only once
			if (!initialPositionSent) {
				initialPositionSent = true;
				controlDevice.onFinalPosition(position);
			}
		} else if (state == MobileState.INITIALIZATION_COMPLETED) {
			controlDevice.onStatusUpdate(position);
		} else {
			logger.debug("discard new position from track when in state: "
					+ state);
		}
	}

	private synchronized void attachLocalTrack(PositionTrack track) {
		this.localTrack = track;
		// A request parked in WAIT_FOR_TRACK resumes here, so the first track position becomes the
		// initial position.
		if (state == MobileState.WAIT_FOR_TRACK) {
			setState(MobileState.SENDING_INITIAL_POSITION);
		}
		positionListener = new PositionListener() {
			@Override
			public void onPosition(TrackOwner trackOwner,
					TimestampedPosition position) {
				MobileDeviceLocal.this.onTrackPosition(position);
			}
		};
		// From now on every track position enters the state machine through onTrackPosition.
		this.localTrack.setSource(positionListener);
	}
}
