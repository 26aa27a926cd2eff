/*
 * Drives one mobile device's initialization exchange over a control modem. The MobileDevice
 * methods start repeaters that resend a request every 4000 to 5999 ms. deliver() handles payloads
 * arriving from the modem, stops the matching repeater and forwards the result to the
 * PositionCallback. The four repeater fields and three flags are the shared state; reset() stops
 * the repeaters and clears everything, and the constructor calls it. The sequence is registration
 * by UUID, then an initial position request answered by a track assignment, then the walk start,
 * then the final position request, and finally timestamped status updates.
 */
package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.comm.merlin.ControlModem;
import at.ixdavan.bauinf.comm.merlin.DataSink;
import at.ixdavan.bauinf.network.payload.types.FinalPositionRequestPayload;
import at.ixdavan.bauinf.network.payload.types.InitialPositionRequestPayload;
import at.ixdavan.bauinf.network.payload.types.InitWalkCompletedPayload;
import at.ixdavan.bauinf.network.payload.types.StartInitWalkPayload;
import at.ixdavan.bauinf.network.payload.types.WalkCompletionRequestPayload;
import at.ixdavan.bauinf.network.payload.types.ExtendedPositionPayload;
import at.ixdavan.bauinf.network.payload.types.NoDataPayload;
import at.ixdavan.bauinf.network.payload.types.Payload;
import at.ixdavan.bauinf.network.payload.types.PositionOnlyPayload;
import at.ixdavan.bauinf.network.payload.types.ReferencePositionPayload;
import at.ixdavan.bauinf.network.payload.types.TimestampedPositionPayload;
import at.ixdavan.bauinf.network.payload.types.UuidPayload;
import at.ixdavan.bauinf.network.payload.types.InitialPositionCommandPayload;

import java.util.UUID;

import org.apache.log4j.Logger;

public class MobileDeviceProxy implements DataSink, MobileDevice {
	
	static final Logger LOGGER = Logger.getLogger(MobileDeviceProxy.class.getName());

	private final ControlModem connection;
	private final short       deviceAddress;
	private final PositionCallback callback;
	private final UUID uuid;
	
	// initialization sequence
	private MessageRepeater positionRequestTask;
	private MessageRepeater initWalkTask;
	private MessageRepeater finalPositionTask;
	private MessageRepeater walkStartTask;
	
	/**
	 * These flags are cleared only by reset(); the repeater fields are stopped and cleared there
	 * as well.
	 */
	private boolean initWalkCompleted = false;
	/**
	 * Set by the first UUID payload; every later UUID is answered with an empty payload instead of
	 * a second onRegistered call.
	 */
	private boolean registrationConfirmed = false;
	/**
	 * Stops the initial position command from reaching the callback more than once.
	 */
	private boolean initialPositionSent = false;
	
	/**
	 * Repeaters wait this value minus 1000 plus a random part of JITTER_MS, that is 4000 to 5999
	 * ms.
	 */
	public static final long SEND_INTERVAL_MS = 5000;  // interval for sending messages repeatedly
	public static final long JITTER_MS = 2000;         // sending task jitter
	
	public MobileDeviceProxy(ControlModem connection, short deviceAddress, PositionCallback callback, UUID uuid)
	{
		this.connection    = connection;
		this.deviceAddress = deviceAddress;
		this.callback      = callback;
		this.uuid = uuid;
		
		reset();
	}
	
	public short getDeviceAddress() 
	{
		return deviceAddress;
	}
	
	@Override
	public UUID getUuid()
	{
		return uuid;
	}
	
	@Override
	public void shutdown()
	{
		// Stops the repeaters but, unlike reset(), leaves the fields and flags as they are.
		if (positionRequestTask != null) 
			positionRequestTask.stop();
		
		if (initWalkTask != null) 
			initWalkTask.stop();
		
		if (finalPositionTask != null) 
			finalPositionTask.stop();
		
		if (walkStartTask != null)
			walkStartTask.stop();
	}
	
	@Override	
	public void onInitWalkCompleted() 
	{
		LOGGER.debug("posted: init walk completed");
		
		this.initWalkCompleted = true;
		// Sent once directly, not through a repeater.
		sendMessage(new InitWalkCompletedPayload());
	}

	@Override	
	public void onInitialPositionRequested()
	{
		LOGGER.debug("posted: initial position request");
		
		// Each call starts another repeater and stores only the newest one. It keeps resending
		// until a PositionOnlyPayload arrives.
		positionRequestTask = MessageRepeater.start(this, new InitialPositionRequestPayload());
	}

	@Override	
	public void onInitWalkStartCommand()
	{
		LOGGER.debug("posted: start initial walk command");
		
		initWalkTask = MessageRepeater.start(this, new StartInitWalkPayload());
	}

	@Override	
	public void onFinalInitWalkRequested()
	{
		LOGGER.debug("posted: final init walk position request");
		
		// Stops the start-walk command from being resent once the final position is being
		// requested.
		stopInitWalkTask();
		finalPositionTask = MessageRepeater.start(this, new FinalPositionRequestPayload());
	}

	@Override	
	public void onStartWithoutInitWalk() 
	{
		// Marks the walk as done without one. Any later extended or reference position then goes
		// to onInitWalkCompleted instead of its handler. The repeater runs until the first
		// timestamped status update.
		this.initWalkCompleted = true;
		walkStartTask = MessageRepeater.start(this, new WalkCompletionRequestPayload());
	}
	
	@Override	
	public void onRegistrationConfirmed()
	{
		LOGGER.debug("posted: registration confirmation");
		
		sendMessage(new NoDataPayload());
	}
	
	@Override
	public void deliver(short deviceAddress, Payload payload)
	{
		LOGGER.debug("received: " + payload.getClass().getName());
		
		// Dispatches by payload type. UUID, position-only and initial-position-command payloads
		// return early, and everything else falls through to the data, status or unknown branches.
		if (payload instanceof UuidPayload) {
			// UUID confirms the registration process
			if (this.registrationConfirmed == true) {
				onRegistrationConfirmed();	
			} else {	
				this.registrationConfirmed = true;
				callback.onRegistered();
			}
			return;
		}
		
		if (payload instanceof PositionOnlyPayload) {
			PositionOnlyPayload posPayload = (PositionOnlyPayload) payload;

			handleControlAssignment(posPayload);
			return;	
		} 

		if (payload instanceof InitialPositionCommandPayload) {
			// the initial position is requested only once
			
			if (!initialPositionSent) {
				// The flag is set after the callback, so the command counts as handled once it has
				// been forwarded.
				this.callback.onInitialPositionRequested();
				this.initialPositionSent = true;
			}
			
			return;
		}

		if (payload instanceof ExtendedPositionPayload || payload instanceof ReferencePositionPayload) {
			// init walk position (ExtendedPositionPayload) or final position (ReferencePositionPayload) received
			
			handleDataUpdate(payload);
		}
		else if (payload instanceof TimestampedPositionPayload) {
			// regular status update
			
			handleStatusUpdate((TimestampedPositionPayload)payload);
		}
		else {
			LOGGER.warn("unknown update received: " + payload);
		}
	}

	/**
	 * Unlike shutdown(), this also clears the repeater fields and all three flags. As a result, a
	 * later UUID is treated as a new registration and the initial position command is forwarded
	 * again.
	 */
	public void reset()
	{
		if (positionRequestTask != null) 
			positionRequestTask.stop();
		
		if (initWalkTask != null) 
			initWalkTask.stop();
		
		if (finalPositionTask != null) 
			finalPositionTask.stop();
 
		if (walkStartTask != null)
			walkStartTask.stop();
		
		positionRequestTask = null;
		initWalkTask = null;
		finalPositionTask = null;
		walkStartTask = null;
		
		this.initWalkCompleted = false;
		this.registrationConfirmed = false;
		this.initialPositionSent = false;
	}
	
	private void handleStatusUpdate(TimestampedPositionPayload payload)
	{
		// The field is kept and stop() only sets a flag, so later status updates just set it
		// again.
		if (walkStartTask != null) 
			walkStartTask.stop(); // walk started positively
		
		callback.onStatusUpdate(payload.getPosition());
	}
	
	private void handleDataUpdate(Payload payload)
	{
		// Once the walk is completed or skipped, any extended or reference position triggers
		// another completion message to the device rather than a callback.
		if (this.initWalkCompleted) {
			onInitWalkCompleted();
		}
		else if (payload instanceof ExtendedPositionPayload)	{
			handleInitialWalkPosition((ExtendedPositionPayload) payload);				
		}
		else if (payload instanceof ReferencePositionPayload) {
			handleFinalPosition((ReferencePositionPayload) payload);
		}
		else {
			LOGGER.error("unknown data update: " + payload);
		}		
	}
	
	private void handleControlAssignment(PositionOnlyPayload payload)
	{
		// A position arriving when no initial position request is running is ignored; the field is
		// cleared so a repeat is ignored too.
		if (positionRequestTask != null) {
			positionRequestTask.stop();
			positionRequestTask = null;
			callback.onTrackAssigned(payload.getPosition());
		}
	}
	
	private void handleInitialWalkPosition(ExtendedPositionPayload payload)
	{
		stopInitWalkTask();
						
		// A walk position arriving after the final request has started is logged and dropped.
		if (finalPositionTask == null) {
			callback.onInitialPosition(payload.getPosition());	
		} else {
			LOGGER.debug("received InitialWalkPosition when taks for requesting final init walk position is runnning");
		}
	}
	
	private void stopInitWalkTask() 
	{
		if (initWalkTask != null) {
			initWalkTask.stop();
			initWalkTask = null;
		}
	}
	
	private void handleFinalPosition(ReferencePositionPayload payload) 
	{
		// Only the first reference position after the final request is forwarded; clearing the
		// field makes duplicates fall through silently.
		if (finalPositionTask != null) {
			finalPositionTask.stop();
			finalPositionTask = null;
			callback.onFinalPosition(payload.getPosition());	
		}
	}
	
	final void sendMessage(Payload m) 
	{
		// Called from repeater threads as well as from the thread running deliver().
		connection.send(deviceAddress, m);
	}

}
