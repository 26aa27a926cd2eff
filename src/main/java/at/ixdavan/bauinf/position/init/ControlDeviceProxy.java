/*
 * Relays the initialization protocol between a local MobileDevice and a control desk reached
 * through a MobileModem. PositionCallback calls become payloads sent to the modem, and payloads
 * arriving in deliver become MobileDevice calls. Registration runs in a ControlDeviceRepeater on a
 * daemon thread until the first reply payload stops it. Flags let the desk repeat a request
 * without the listener hearing the same call twice, while the stored initial and final positions
 * are resent on each repeat.
 */
package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.comm.merlin.DataSink;
import at.ixdavan.bauinf.comm.merlin.MobileModem;
import at.ixdavan.bauinf.network.payload.types.CalibratingPayload;
import at.ixdavan.bauinf.network.payload.types.ExtendedPositionPayload;
import at.ixdavan.bauinf.network.payload.types.FinalPositionRequestPayload;
import at.ixdavan.bauinf.network.payload.types.InitWalkCompletedPayload;
import at.ixdavan.bauinf.network.payload.types.StartInitWalkPayload;
import at.ixdavan.bauinf.network.payload.types.InitialPositionRequestPayload;
import at.ixdavan.bauinf.network.payload.types.NoDataPayload;
import at.ixdavan.bauinf.network.payload.types.Payload;
import at.ixdavan.bauinf.network.payload.types.PositionOnlyPayload;
import at.ixdavan.bauinf.network.payload.types.ReferencePositionPayload;
import at.ixdavan.bauinf.network.payload.types.WalkCompletionRequestPayload;
import at.ixdavan.bauinf.network.payload.types.TimestampedPositionPayload;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * proxy for control desk usually interfaced with a radio modules
 * 
 */
public class ControlDeviceProxy implements DataSink, PositionCallback {
	private static final long REGISTRATION_TIMEOUT_MS = 5000;

	private static final long RETRY_INTERVAL_MS = 2000;

	static final Logger logger = Logger
			.getLogger("at.ixdavan.bauinf.position.init.ControlDeviceProxy");

	private ControlDeviceRepeater registrationTask; // non-null while the
													// registration is ongoing

	private UUID uuid;

	private boolean registrationSent = false;

	private TimestampedPosition initialPosition = null;
	private boolean normalSent = false;
	private TimestampedPosition finalInitWalkPosition = null;
	private boolean initWalkSent = false;
	private boolean initWalkFinished = false;

	// connections
	private final MobileModem modemConnection;
	final MobileDevice listener;

	/**
	 * Lets other classes in this package push a payload through the given proxy's modem.
	 */
	static void send(ControlDeviceProxy proxy, Payload payload) {
		proxy.sendToModem(payload);
	}

	public ControlDeviceProxy(MobileModem modemConnection, MobileDevice listener) {
		this.modemConnection = modemConnection;
		// As data sink, this proxy receives every payload from the modem in deliver.
		this.modemConnection.setDataSink(this);

		this.listener = listener;
	}

	// PositionCallback implementation
	@Override
	public void onRegistered() {
		logger.debug("posted: device registration");
		// The repeater runs on its own thread until stopRegistration or onInitWalkStart stops it;
		// as a daemon thread it does not keep the JVM alive.
		registrationTask = new ControlDeviceRepeater(this);
		Thread registrateThread = new Thread(registrationTask,
				"registration task");
		registrateThread.setDaemon(true);
		registrateThread.start();
	}

	@Override
	public void onTrackAssigned(TimestampedPosition timedPosition) {
		logger.debug("posted: initial position");
		// Kept so that a repeated initial position request from the desk resends this position
		// through handleRegistrationConfirmed.
		initialPosition = timedPosition;
		sendToModem(new PositionOnlyPayload(timedPosition));
	}

	@Override
	public void onInitialPosition(TimestampedPosition timedPosition) {
		logger.debug("posted: init walk position");
		sendToModem(new ExtendedPositionPayload(timedPosition));
	}

	@Override
	public void onFinalPosition(TimestampedPosition timedPosition) {
		logger.debug("posted: final init walk position");
		// Kept so that a repeated final position request resends this position through
		// handleNormalMessage.
		finalInitWalkPosition = timedPosition;
		sendToModem(new ReferencePositionPayload(timedPosition));
	}

	@Override
	public void onStatusUpdate(TimestampedPosition timedPosition) {
		logger.debug("posted: normal position");
		sendToModem(new TimestampedPositionPayload(timedPosition));
	}

	@Override
	public void onInitialPositionRequested() {
		logger.debug("posted: is calibrating");
		sendToModem(new CalibratingPayload());
	}

	@Override
	public void onInitWalkStart() {
		// Stops a registration repeater if one was started; the data sink is cleared before
		// disconnecting so no later payload reaches deliver.
		if (registrationTask != null) {
			registrationTask.stop();
		}
		this.modemConnection.setDataSink(null);
		this.modemConnection.disconnect();
	}

	@Override
	public void deliver(short modemId, Payload payload) {
		logger.debug("received: " + payload.getClass().getName());
		// A NoDataPayload only ends registration, an InitialPositionRequestPayload also passes the
		// initial position request on, and a WalkCompletionRequestPayload calls
		// onStartWithoutInitWalk; unknown payloads are logged and ignored.
		if (payload instanceof NoDataPayload) {
			stopRegistration();
		} else if (payload instanceof InitialPositionRequestPayload) {
			stopRegistration();
			handleRegistrationConfirmed();
		} else if (payload instanceof InitWalkCompletedPayload) {
			handleInitWalkFinished();
		} else if (payload instanceof StartInitWalkPayload) {
			handleInitWalkStarted();
		} else if (payload instanceof FinalPositionRequestPayload) {
			handleNormalMessage();
		} else if (payload instanceof WalkCompletionRequestPayload) {
			this.listener.onStartWithoutInitWalk();
		} else {
			logger.warn("unknown update received: " + payload);
		}
	}

	private void handleInitWalkFinished() {
		// Any of these replies ends registration, so the listener hears onRegistrationConfirmed
		// before onInitWalkCompleted.
		stopRegistration();
		if (!initWalkFinished) {
			listener.onInitWalkCompleted();
			initWalkFinished = true;
		}
	}

	private void handleRegistrationConfirmed() {
		if (!registrationSent) {
			registrationSent = true;
			listener.onInitialPositionRequested();
		}
		// A repeated request after the position was captured resends the stored initial position
		// instead of asking the listener again.
		if (initialPosition != null) {
			onTrackAssigned(initialPosition);
		}
	}

	private void handleNormalMessage() {
		// Sends the init walk start first if it never went out, so a MobileDeviceLocal listener,
		// which accepts the final request only while its walk is ongoing, is in that state.
		if (!initWalkSent) {
			handleInitWalkStarted();
		}
		if (!normalSent) {
			normalSent = true;
			listener.onFinalInitWalkRequested();
		}
		if (finalInitWalkPosition != null) {
			onFinalPosition(finalInitWalkPosition);
		}
	}

	private void handleInitWalkStarted() {
		if (!initWalkSent) {
			initWalkSent = true;
			listener.onInitWalkStartCommand();
		}
	}

	private void stopRegistration() {
		// The field is cleared after stopping, so listener.onRegistrationConfirmed fires at most
		// once per started registration.
		if (registrationTask != null) {
			registrationTask.stop();
			registrationTask = null;
			listener.onRegistrationConfirmed();
		}
	}

	void sendToModem(Payload payload) {
		Class<?> clazz = payload.getClass();
		// Only status and init walk positions, compared by exact class, are sent with false as the
		// second argument; every other payload is sent with true.
		boolean prioritySmall = clazz == TimestampedPositionPayload.class
				|| clazz == ExtendedPositionPayload.class;
		modemConnection.send(payload, !prioritySmall);
	}
}
