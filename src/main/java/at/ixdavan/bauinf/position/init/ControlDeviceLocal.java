package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.plausibility.HeadingLocationCorrection;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TransformationChangeListener;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.GeometryUtils;
import at.ixdavan.bauinf.utils.ObserverList;
import at.ixdavan.bauinf.utils.ObserverNotifier;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import org.apache.log4j.Logger;

/**
 * this is the main algorithm for the initialization
 * 
 */
public class ControlDeviceLocal implements PositionCallback {

	private static final Logger logger = Logger
			.getLogger("at.ixdavan.bauinf.position.init.ControlDeviceLocal");

	private HeadingLocationCorrection plausibilityChecker;
	private MobileDevice mobileDevice;
	private ControlState state;
	private InitialAngleTest initParams;
	private TimestampedPosition initialPosition;

	private final ObserverList<ControlStateListener> listeners;

	/**
	 * setState runs before listeners is assigned; that works only because setState skips dispatch
	 * while the old state is null.
	 */
	public ControlDeviceLocal() {
		setState(ControlState.WAIT_FOR_REGISTRATION);
		listeners = new ObserverList<ControlStateListener>(
				new ObserverNotifier<ControlStateListener>() {
					@Override
					public void dispatch(ControlStateListener listener,
							Object... params) {
						// Listeners receive (source, old state, new state) in that order, matching
						// the dispatch call in setState.
						listener.onControlStateChanged(
								(PositionCallback) params[0],
								(ControlState) params[1],
								(ControlState) params[2]);
					}
				});
	}

	public boolean addListener(ControlStateListener listener) {
		return listeners.add(listener);
	}

	public boolean removeListener(ControlStateListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * @return the local track build up during the initialization
	 */
	public PositionTrack getLocalTrack() {
		// Null until onMobileDeviceAvailable has created the plausibility checker.
		return plausibilityChecker != null ? plausibilityChecker.getTrack()
				: null;
	}

	/**
	 * @param mobileDevice
	 *            proxy to an available mobile device
	 */
	public void onMobileDeviceAvailable(MobileDevice mobileDevice) {
		logger.debug("mobile device available");
		this.mobileDevice = mobileDevice;
		// Each mobile device gets a fresh checker and track, so calling this again drops the
		// previous track.
		plausibilityChecker = new HeadingLocationCorrection(
				TransformationChangeListener.ChangeCause.USER, mobileDevice.getUuid());
		plausibilityChecker.getTrack().setNameOverride(
				"device " + mobileDevice.getUuid());
	}

	/**
	 * @see at.ixdavan.bauinf.position.init.PositionCallback#onRegistered()
	 */
	@Override
	public void onRegistered() {
		logger.debug("posted: device registration");
		// Registration is accepted only once; a repeated call is logged and ignored.
		if (state == ControlState.WAIT_FOR_REGISTRATION) {
			setState(ControlState.WAIT_FOR_INITIALIZATION_START);
			mobileDevice.onRegistrationConfirmed();
		} else {
			logger.error("wrong state (" + state
					+ ") for initial position request");
		}
	}

	/**
	 * start of the initialization phase
	 * 
	 * @param timedPosition
	 *            initial position of the track
	 */
	@Override
	public void onTrackAssigned(TimestampedPosition timedPosition) {
		logger.debug("posted: initial position");
		// Both states are accepted, so a position that arrives before or after the calibrating
		// notice starts the walk.
		if (state == ControlState.WAIT_FOR_INITIAL_POSITION
				|| state == ControlState.WAIT_FOR_CALIBRATION_END) {

			assert initialPosition == null;

			initialPosition = timedPosition;
			// The first measured position is pinned to the configured start point, which fixes the
			// translation before any heading is known.
			Vector3D placementTarget = new Vector3D(initParams.getStart());
			plausibilityChecker.setOffsetFrom(placementTarget,
					timedPosition);
			plausibilityChecker.onPosition(null, timedPosition);

			// With a single point there is no second position to derive a heading from, so
			// initialization ends immediately.
			if (initParams.isSinglePoint()) {
				completeInitialization(timedPosition);
				mobileDevice.onInitWalkCompleted();
			} else {
				setState(ControlState.WAIT_FOR_INIT_WALK_POSITION);
				mobileDevice.onInitWalkStartCommand();
			}
		} else {
			logger.error("wrong state (" + state
					+ ") for initial position");
		}
	}

	/**
	 * parts of the initialization
	 * 
	 * @param timedPosition
	 */
	@Override
	public void onInitialPosition(TimestampedPosition timedPosition) {
		logger.debug("posted: init walk position");
		if (state == ControlState.WAIT_FOR_INIT_WALK_POSITION) {
			// Without a fixed distance, intermediate positions are accepted but only end the walk
			// via finishInitWalk.
			if (initParams.isDistanceFixed()) {
				double walkDist = initParams.getDistance();
				double userWalkDistance;
				userWalkDistance = timedPosition
						.planarDistanceTo(initialPosition);
				// Ends the walk once the planar distance from the first point reaches the
				// configured one; for example, a limit of 10 stops on the first sample 10 or more
				// away.
				if (userWalkDistance >= walkDist) {
					logger.debug("algorithm completes init walk");
					completeInitialization(timedPosition);
				}
			}
		} else {
			logger.error("wrong state (" + state
					+ ") for init walk position");
		}
	}

	/**
	 * finalization of the initialization
	 * 
	 * @param timedPosition
	 */
	@Override
	public void onFinalPosition(TimestampedPosition timedPosition) {
		logger.debug("posted: final init walk position");
		if (state == ControlState.WAIT_FOR_FINAL_INIT_WALK_POSITION) {
			completeInitialization(timedPosition);
		} else {
			logger.error("wrong state (" + state
					+ ") for final init walk position");
		}
	}

	/**
	 * finish the initialization
	 * 
	 * @param timedPosition
	 *            position of the second (final) point
	 */
	private void completeInitialization(
			TimestampedPosition timedPosition) {
		Vector2D measuredVec = initialPosition.toVector2D();
		Vector2D measuredFinalPos = timedPosition.toVector2D();
		// The final point is moved onto the test point (the configured end point, or with a fixed
		// distance the point that far from start toward end), overriding the start-based offset.
		Vector3D placementTarget = new Vector3D(initParams.getTestPoint());
		plausibilityChecker.setOffsetFrom(placementTarget,
				timedPosition);

		if (!initParams.isSinglePoint()) {
			plausibilityChecker.onPosition(null, timedPosition);

			double diffAngle;
			// The rotation between the measured start-to-end vector and the configured one is
			// turned into the track heading.
			diffAngle = GeometryUtils.computeCorrection(measuredVec,
					measuredFinalPos, initParams.getStart(), initParams.getEnd());

			diffAngle = GeometryUtils.toAngle(diffAngle);
			plausibilityChecker.setHeading(diffAngle);
			logger.debug("correction angle (degree): " + diffAngle);
		}

		// Must run before the completed state is announced, so listeners see a track already added
		// to the position provider.
		applyWorldMapping();

		setState(ControlState.INITIALIZATION_COMPLETED);
		mobileDevice.onInitWalkCompleted();
	}

	/**
	 * publishes the local track to the global position provider
	 */
	private void applyWorldMapping() {
		// Without a mapping the track is still shown but its positions are not forwarded to the
		// global listener.
		if (ApplicationState.getLocalToGlobal() != null) {
			plausibilityChecker.registerListener(ApplicationState
					.getLocalToGlobal());
		} else {
			logger.error("no local to world mapping available, local position are not saved to database");
		}
		ApplicationState.getPositionProvider().addTrack(
				plausibilityChecker.getTrack());
	}

	/**
	 * handle normal position updates
	 * 
	 * @param timedPosition
	 *            new position from the control desk
	 */
	@Override
	public void onStatusUpdate(TimestampedPosition timedPosition) {
		logger.debug("posted: normal position");
		// The first normal position places the track without a walk; every later one is passed
		// straight to the checker.
		if (state == ControlState.WAIT_FOR_FIRST_POSITION_FOR_NON_INIT_WALK_START) {
			applyNonInitWalkPosition(timedPosition);
			setState(ControlState.INITIALIZATION_COMPLETED);
		} else {
			plausibilityChecker.onPosition(null, timedPosition);
		}
	}

	/**
	 * places the track at the start point without an init walk
	 * 
	 * @param position
	 */
	private void applyNonInitWalkPosition(TimestampedPosition position) {
		Vector3D placementTarget = new Vector3D(
				initParams.getStart());
		plausibilityChecker.setOffsetFrom(placementTarget, position);
		plausibilityChecker.onPosition(null, position);
		applyWorldMapping();
	}

	/**
	 * mobile device is requested to calibrate (provide initial position)
	 */
	@Override
	public void onInitialPositionRequested() {
		logger.debug("posted: is calibrating");
		if (state == ControlState.WAIT_FOR_INITIAL_POSITION) {
			setState(ControlState.WAIT_FOR_CALIBRATION_END);
		} else {
			logger.error("wrong state (" + state
					+ ") for is calibrating notification");
		}
	}

	/**
	 * clears all observers and shuts down the initialization
	 */
	@Override
	public void onInitWalkStart() {
		// Called for shutdown as well: it clears listeners and stops the checker, so this instance
		// cannot be reused.
		setState(ControlState.SHUTTING_DOWN);
		listeners.clear();
		if (plausibilityChecker != null) {
			plausibilityChecker.stop();
		}
		if (mobileDevice != null) {
			mobileDevice.shutdown();
		}
	}

	/**
	 * 
	 * @param testConfig
	 */
	public boolean startInitWalk(InitialAngleTest testConfig) {
		logger.debug("user starts init walk procedure");
		// A walk can start only after registration and only once; otherwise false is returned and
		// nothing changes.
		boolean result = state == ControlState.WAIT_FOR_INITIALIZATION_START;
		if (result) {
			initParams = testConfig;
			setState(ControlState.WAIT_FOR_INITIAL_POSITION);
			mobileDevice.onInitialPositionRequested();
		} else {
			logger.error("wrong state (" + state
					+ ") for starting initialization");
		}
		return result;
	}

	/**
	 * not implemented yet
	 */
	public void abortInitWalk(InitialAngleTest testConfig) {
		throw new RuntimeException("not implemented");
	}

	/**
	 * tells the initial position algorithm that the user finished his init walk
	 */
	public void finishInitWalk() {
		logger.debug("user finishes init walk");
		boolean result = state == ControlState.WAIT_FOR_INIT_WALK_POSITION;
		if (result) {
			setState(ControlState.WAIT_FOR_FINAL_INIT_WALK_POSITION);
			mobileDevice.onFinalInitWalkRequested();
		} else {
			logger.error("wrong state (" + state
					+ ") for finish initial walk");
		}
	}

	/**
	 * @return current initialization state or null
	 */
	public ControlState getState() {
		return state;
	}

	/**
	 * changes the state and notifies listeners about the change
	 * 
	 * @param newState
	 *            the new initialization state
	 */
	private void setState(ControlState newState) {
		// Setting the same state twice sends no notification, and the first assignment from null
		// is never dispatched.
		if (state != newState) {
			logger.debug("changing state " + state + " -> " + newState);
			ControlState oldState = state;
			state = newState;
			if (oldState != null)
				listeners.dispatch(this, oldState, newState);
		}
	}
}
