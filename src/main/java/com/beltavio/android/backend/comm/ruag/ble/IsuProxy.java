/*
 * Acts as the BluetoothGattCallback for one ISU device. It opens the GATT connection, runs a
 * bounded FIFO of GattStepHandler operations against the discovered ISU service, and turns
 * incoming characteristics into events, errors, battery states and positions for registered
 * listeners. The constructor queues an InitOperation and a ReadStateOperation, but nothing starts
 * until onServicesDiscovered stores isuService and calls processNextOperation. Most GATT callbacks
 * first offer the result to the head operation and decode locally only what it declines. Read,
 * write and discovery callbacks then report completion to the GattActionQueue, and
 * completeOperation pops a finished head operation and starts the next one.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.position.PositionEventQueue;
import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.comm.ruag.ble.IsuConnectionListener.ConnectionState;
import com.beltavio.android.backend.comm.ruag.ble.IsuPosition.HeightType;
import com.beltavio.android.backend.utils.AppHelper;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Represents an ISU device connected via Gatt support from Android devices and relays/translates
 * incomming data (positions, error codes, state,...).
 *
 */
public class IsuProxy extends BluetoothGattCallback implements TrackOwner {
  static final Logger LOG = Logger.getLogger(IsuProxy.class);

  /**
   * Any other count is only logged: isuService stays null, discovery is not retried, and queued
   * operations keep waiting.
   */
  private static final int EXPECTED_SERVICE_COUNT = 3;

  /** the maximum number of pending operations */
  private static final int MAX_PENDING_OPERATIONS = 5;

  /**
   * Used as the sleep before every pass of the reconnect loop.
   */
  private static final int RECONNECT_DELAY_MS = 1000;
  /**
   * The loop runs passes 0 to 10 inclusive, giving 10 connect calls and a final eleventh sleep
   * that only logs; at 1000 ms each, that is about 11 s in total.
   */
  private static final int MAX_RECONNECT_ATTEMPTS = 10;
  /** if a new disconnect is < this ms after a previous one, signal is not send! */
  private static final int RECONNECT_WINDOW_MS = 5000;

  private final BluetoothDevice device;
  private final BluetoothAdapter bluetoothAdapter;
  private final IsuEventQueue eventQueue = IsuEventQueue.create();
  private final ConnectionListeners connectionListeners = ConnectionListeners.create();
  private final PositionEventQueue positionRelay = PositionEventQueue.create();

  /**
   * Package-visible so that operations and this class issue GATT actions through the same
   * serialising queue.
   */
  final GattActionQueue gattQueue = new GattActionQueue();
  private final ProxyDelegate operationCallback = new ProxyDelegate(this, this);

  /**
   * -1 means no disconnect is pending; it holds the time of the first disconnect after a
   * non-disconnected state.
   */
  private long lastDisconnectTime = -1;

  ConnectionState connectionState = ConnectionState.DISCONNECTED;

  /**
   * Capacity 5. The head is the current operation and stays there until completeOperation or a
   * failed start removes it; offer returns false when the queue is full.
   */
  final Queue<GattStepHandler> operationQueue = new ArrayBlockingQueue<GattStepHandler>(
      MAX_PENDING_OPERATIONS);
  /**
   * the service exposed by Gatt callback
   */
  BluetoothGattService isuService;

  private final WatchdogThread watchdog = new WatchdogThread(this, 10000L);
  private final Poller poller = new Poller(this);
  private final StateTracker stateTracker = new StateTracker();

  /**
   *
   * Connects to the remote ISU device with the given address.
   * @param appContext must not be null as used to connect to remote device.
   * @param bluetoothManager used to get access to the {@link BluetoothDevice}.
   * @param address bluetooth address of the remote device.
   */
  public IsuProxy(Context appContext, BluetoothAdapter bluetoothManager, String address) {
    this.bluetoothAdapter = bluetoothManager;
    // Resolves the address to a BluetoothDevice, which is kept for connecting and for getId.
    this.device = bluetoothAdapter.getRemoteDevice(address);

    // Queued before connecting, so they are waiting when service discovery stores isuService and
    // calls processNextOperation.
    operationQueue.offer(new InitOperation());
    operationQueue.offer(new ReadStateOperation());

    // track LibState depending on received LibEvents
    this.addEventListener(stateTracker);

    // connecting to Gatt, see onConnectionStateChange for the initiation of service discovery
    gattQueue.setGatt(device.connectGatt(appContext, false, this));
    LOG.info("started connecting GATT");
    watchdog.start();

    // The poller is registered as both event listener and position source before its thread
    // starts, so it sees the first events.
    addEventListener(poller);
    setSource(poller);
    poller.start();

  }

  /**
   * De-allocates all allocated resources specific to the connection to the ISU device. The
   * connection is closed.
   * <p>
   * Use this to dispose instances of this class when they are not needed anymore.
   * </p>
   * <p>
   * After shutdown, this method posts the {@link LibEvent#SHUTDOWN_COMPLETED} to all
   * {@link EventListener} registered when calling {@link #addEventListener(EventListener)}.
   * </p>
   */
  public void shutdown() {
    LOG.info("shutting down...");

    // Background threads are stopped first; the event, listener and position queues and the GATT
    // connection are closed afterwards.
    watchdog.cancel();
    poller.requestStop();

    eventQueue.stop();
    connectionListeners.stop();
    positionRelay.stop();
    gattQueue.close();
    eventQueue.postLibEvent(this, LibEvent.SHUTDOWN_COMPLETED);
    LOG.info("shut down completed.");
  }

  @Override
  protected void finalize() {
    this.shutdown();
  }


  /**
   * Return the currently best estimated LibState. ISU provides LibEvents notifying about
   * {@link LibState} change. Those are processed to keep track of the currently best estimated
   * {@link LibState}.
   * @return the actual {@link LibState}.
   */
  public LibState getLibState() {
    // The state comes from the StateTracker fed with LibEvents, not from LIB_STATE reads, which
    // handleCharacteristic only logs.
    return stateTracker.getState();
  }

  private void updateConnectionState(ConnectionState newState) {
    // The new state is stored even when the notification below is suppressed.
    connectionState = newState;

    boolean shouldNotify = true;
    if(newState != ConnectionState.DISCONNECTED) {
      // Any non-disconnected state resets the window, so the next disconnect is again held back.
      lastDisconnectTime = -1;
    } else {
      long currentTime = System.currentTimeMillis();
      // Example: the first DISCONNECTED at t=0 stores 0 and is not posted, and another at t=3000
      // is also held (3000 ≤ 5000). One at t=6000 is posted, and lastDisconnectTime stays 0 until
      // a non-disconnected state arrives.
      if(lastDisconnectTime < 0) {
        lastDisconnectTime = currentTime;
        shouldNotify = false;
      } else {
        if (currentTime - lastDisconnectTime <= RECONNECT_WINDOW_MS) {
          shouldNotify = false;
        }
      }
    }

    if (shouldNotify) {
      this.connectionListeners.postConnectionState(this, connectionState);
    }
  }

  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    LOG.debug("onCharacteristicChanged: " + GattUuids.nameOf(characteristic.getUuid()));

    // The head operation, started or not, gets the first chance to claim the notification.
    GattStepHandler operation = operationQueue.peek();
     // give first a chance to the current operation listening for the change
    if(operation == null || ! operation.handleCharacteristic(characteristic)) {
      // Reached when there is no operation or the head declines the notification, which
      // AbstractGattOperation always does.
      handleCharacteristic(characteristic);
    }
  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    GattStepHandler operation = operationQueue.peek();

    // AbstractGattOperation declines failed reads, so a failed status falls through here and the
    // read is queued again.
    if(operation == null || ! operation.handleCharacteristicRead(characteristic, status)) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        LOG.debug("successfully read characteristic: " + GattUuids.nameOf(characteristic.getUuid()));
        try {
          handleCharacteristic(characteristic);
        } catch (Exception e) {
          LOG.error("error when handling incomming data", e);
          LOG.error("exception caught in onCharacteristicRead: " + e.getMessage());
        }
      } else {
        LOG.error("error (status=" + GattStatus.describeStatus(status) +") onCharacteristicRead: "
            + GattUuids.nameOf(characteristic.getUuid()));
        gattQueue.readCharacteristic(characteristic);
      }
    }
    // Completed regardless of outcome, so the GattActionQueue can move on to the next action.
    gattQueue.completeAction(GattActionQueue.GattAction.Type.CHARACTERISTIC_READ, characteristic);
  }

  private void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
    UUID uuid = characteristic.getUuid();

    if(uuid.equals(GattUuids.LIB_EVENT)) {
      LibEvent event = LibEvent.fromCharacteristic(characteristic);
      LOG.info("incomming LibEvent: " + event);
      eventQueue.postLibEvent(this, event);
    } else if (uuid.equals(GattUuids.ERROR_CODE)) {
      Error error = Error.fromCharacteristic(characteristic);
      // NO_ERROR also arrives from polling and is not forwarded to listeners.
      if (error != Error.NO_ERROR) {
        LOG.info("incomming Error: " + error);
        eventQueue.postError(this, error);
      } else {
        LOG.debug("incomming (polled) NO_ERROR");
      }
    } else if (uuid.equals(GattUuids.LIB_STATE)) {
      LibState state = LibState.fromCharacteristic(characteristic);
      LOG.info("incomming LibState, currently NOT USED: " + state);
    } else if (uuid.equals(GattUuids.POSITION)) {
      IsuPosition pos = new IsuPosition(characteristic.getValue());
      // Without a local-to-global transform, the position cannot be converted and is discarded.
      CoordinateTransform ltg = ApplicationState.getLocalToGlobal();
      if (ltg != null) {
        TimestampedPosition tpos = pos.toTimestampedPosition(ltg);
        // A null conversion result is dropped without logging.
        if(tpos != null) {
          LOG.info("incomming position: " + tpos + " " + tpos.getGlobal().toShortString());
          positionRelay.post(this, tpos);
        }
      } else{
        LOG.error("position has invald timestamp, discard position");
      }
    } else if (uuid.equals(GattUuids.BATTERY_STATE)) {
      BatteryState state = new BatteryState(characteristic);
      LOG.info("incomming BatteryState: " + state);
      eventQueue.postBatteryState(this, state);
    } else {
      LOG.error("not yet handled characteristic read/change: "
        + GattUuids.nameOf(characteristic.getUuid()));
    }
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    LOG.debug("onCharacteristicWrite " + GattStatus.describeStatus(status) + " "
      + GattUuids.nameOf(characteristic.getUuid()));

    GattStepHandler operation = operationQueue.peek();
    // With no operation queued, write acknowledgements are ignored; an operation that declines one
    // causes an error log.
    if( operation != null && ! operation.handleCharacteristicWrite(characteristic, status)){
      LOG.error("unhandled write ACK");
    }
    gattQueue.completeAction(GattActionQueue.GattAction.Type.CHARACTERISTIC_WRITE, characteristic);
  }

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    LOG.debug("onConnectionStateChange status=" + GattStatus.describeStatus(status) +
        " newState=" + GattStatus.describeConnectionState(newState));
    // Stays null for connection states other than connected or disconnected, so listeners are not
    // updated for them.
    ConnectionState updateState = null;


    // A failing status is only logged; newState is still processed below.
    if (status != BluetoothGatt.GATT_SUCCESS) {
      LOG.error("connection state change failed. newState=" + GattStatus.describeConnectionState(newState));;
      // only used for debugging:
      int conState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.GATT);
      LOG.error("connectionstate: " + GattStatus.describeConnectionState(conState));
    }

    if (newState == BluetoothProfile.STATE_CONNECTED) {
      updateState = ConnectionState.CONNECTED;

      // on first connection, discover list of services
      if(isuService == null) {
        // On the first connection, services are discovered; later connections reuse the stored
        // isuService.
        gattQueue.discoverServices();
      } else if (connectionState == ConnectionState.DISCONNECTED) {
          if (operationQueue.peek() == null) {
            this.enqueueOperation(new InitOperation());
          }
          gattQueue.tryStartNext();
      }
    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      // schedule reconnection
      updateState = ConnectionState.DISCONNECTED;
      LOG.error("lost BLE connection!");

      // Every disconnect starts its own reconnect task in the background.
      scheduleReconnect(gatt, RECONNECT_DELAY_MS);

    } else {
      LOG.error("unexptected connection state: " + GattStatus.describeConnectionState(newState));
    }

    // Other states are passed on only on a change; every DISCONNECTED is, so a connection still
    // lost after the disconnect window is reported.
    if(updateState != null && (connectionState != updateState || updateState == ConnectionState.DISCONNECTED)) {
      // Passing every DISCONNECTED through lets updateConnectionState post it once the disconnect
      // window has elapsed.
      updateConnectionState(updateState);
    }
  }

  private void scheduleReconnect(final BluetoothGatt gatt, final long delayMs) {
    // Runs off the GATT callback thread because the loop sleeps between attempts.
    AppHelper.runBackgroundTask(new Runnable() {
      @Override
      public void run() {
        // first: force disconnect before reattempt connect.
        gatt.disconnect();
        LOG.info("started connecting again");
        for(int attempt=0; attempt <= MAX_RECONNECT_ATTEMPTS; ++attempt) {
          try {
            Thread.sleep(delayMs);
          } catch (InterruptedException e) {
            LOG.debug("unexpected interruption", e);
          }
          // The last pass does not connect; it only reports the connection state read from this
          // background thread.
          if (attempt < MAX_RECONNECT_ATTEMPTS) {
            boolean ret = gatt.connect();

            LOG.debug("next reconnection attempt: " + ret);
          } else {
            if(connectionState == ConnectionState.CONNECTED){
              LOG.debug("max reconnect attempts reached, currentConnectionState="
                      + connectionState);
            } else {
              LOG.error("stop reconnecting, last of " +
                      MAX_RECONNECT_ATTEMPTS + " attemts failed.");
            }

          }
        }
      }
    });

  }

  @Override
  public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    LOG.debug("onDescriptorRead: " + GattStatus.describeStatus(status)
              + " "
              + GattUuids.nameOf(descriptor.getUuid())
              + " bytes=" + descriptor.getValue().length);

    // Descriptor reads are only logged, then completed so the next queued action can run.
    gattQueue.completeAction(GattActionQueue.GattAction.Type.DESCRIPTOR_READ, descriptor);
  }

  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    LOG.debug("onDescriptorWrite: " + GattStatus.describeStatus(status)
        + " "
        + GattUuids.nameOf(descriptor.getUuid()));

    GattStepHandler operation = operationQueue.peek();
    // Descriptor writes go to the head operation, which matches them against its expected WRITE
    // calls.
    if( operation != null && ! operation.handleDescriptorWrite(descriptor, status)){
      LOG.error("unhandled write ACK");
    }

    gattQueue.completeAction(GattActionQueue.GattAction.Type.DESCRIPTOR_WRITE, descriptor);
  }

  @Override
  public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    LOG.debug("onReadRemoteRssi: " + GattStatus.describeStatus(status));
  }

  @Override
  public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    LOG.debug("onReliableWriteCompleted: " + GattStatus.describeStatus(status));
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {

    boolean doFallback = false;
    if (status == BluetoothGatt.GATT_SUCCESS) {
      int serviceCount = gattQueue.getGatt().getServices().size();

      if(serviceCount != EXPECTED_SERVICE_COUNT) {
        LOG.error("unexpeted number (" + EXPECTED_SERVICE_COUNT + ") of services discovered: "
            + serviceCount);
      } else {
        // This local variable shadows the field until the service is shown to have
        // characteristics.
        BluetoothGattService isuService = gattQueue.getGatt().getService(GattUuids.ISU_SERVICE);
        if(isuService != null) {
          // A service without characteristics only shows a toast; neither isuService nor the
          // discovery is retried.
          if (isuService.getCharacteristics().size() > 0) {
            this.isuService = isuService;
            // Storing isuService first is required, since processNextOperation returns early while
            // it is null.
            processNextOperation();

          } else {
            AppHelper.showLongToast("Bluetooth problem: Service available but not working.\n" +
                    "Restart phone if restarting application does not solve the problem.");
          }

        } else {
          LOG.error("no ISU service available, delay registration for notifications");
          // A missing ISU service triggers discovery again, as a failed discovery does below.
          doFallback = true;
        }
      }

    } else {
      LOG.error("service discovery failed, status="+GattStatus.describeStatus(status));
      doFallback = true;
    }

    if (doFallback) {
      // start the service discovery again
      LOG.info("re-start service discovery");
      gattQueue.discoverServices();;
    }
    // Completion is reported after any rediscovery has been queued, so that request runs next.
    gattQueue.completeAction(GattActionQueue.GattAction.Type.SERVICES_DISCOVER, null);
  }

  /**
   * Starts an ISU positioning session with the given start position and heading.
   *
   * @param startPos the start position.
   * @param headingPos position giving the start direction.
   */
  public synchronized void startPositioning(UtmCoordinate startPos, UtmCoordinate headingPos) {
    LOG.debug("startPos: " + startPos.toUtmString());
    LOG.debug("headingPos: " + headingPos.toUtmString());
    IsuPosition startIsuPos = new IsuPosition(startPos, HeightType.RELATIVE);
    IsuPosition headingIsuPos = new IsuPosition(headingPos, HeightType.RELATIVE);

    AbstractGattOperation operation;
    // In ABSOLUTE_POSITIONING a reinit walk is sent; in any other state a relative start is sent.
    if (getLibState() == LibState.ABSOLUTE_POSITIONING) {
      operation = new ReinitWalkAction(startIsuPos, headingIsuPos);
    } else {
      operation = new RelativeOperation(startIsuPos, headingIsuPos);
    }
    // The poller is told about the init walk before the operation is queued.
    poller.beginInitWalk();
    enqueueOperation(operation);
  }

  private synchronized void enqueueOperation(GattStepHandler op) {
    // When 5 operations are pending, the new one is dropped, but processNextOperation still runs.
    if (!operationQueue.offer(op)) {
      LOG.error("queuing failed! queue.size=" + operationQueue.size() + " op: " + op);
    }

    processNextOperation();
  }

  /**
   * start next operation if not already started
   */
  synchronized final void processNextOperation() {
    GattStepHandler ongoingOperation = operationQueue.peek();

    // Until discovery stores the service, operations accumulate without starting.
    if (isuService == null) {
      String msg = "ISU service not yet discovered";
      if (ongoingOperation != null) {
        msg += ", next operation stays queued: " + ongoingOperation;
      }
      LOG.warn(msg);
      return;
    }

    // Only the head is ever started, and only once, so operations run one at a time.
    if (ongoingOperation == null || ongoingOperation.isStarted()) {
      LOG.debug("no op started, ongoingOp=" + ongoingOperation + " already started: "
        + (ongoingOperation == null ? false : ongoingOperation.isStarted() ));
      return;
    }

    // start the next action in queue:
    boolean started = ongoingOperation.handleService(isuService, gattQueue, operationCallback);

    if (started) {
      LOG.info("ongoingOperation started=" + started + " " + ongoingOperation);
    } else {
      // not started: so can be removed from the queue
      operationQueue.poll();
      // Removes any GATT actions the failed start had already queued. The following operation is
      // not started here; it waits for the next enqueueOperation or completeOperation call.
      int discarded = gattQueue.clearQueue();
      LOG.error("discard not started " + ongoingOperation
        + " -> discarded actions in GattActionQueue: " + discarded);
    }

  }

  synchronized boolean completeOperation(GattStepHandler operation) {
    GattStepHandler ongoingOperation = operationQueue.peek();
    // Only the started head operation can complete; a mismatched caller leaves the queue
    // untouched.
    boolean matches = ongoingOperation != null && operation.equals(ongoingOperation) && operation.isStarted();
    if (matches) {
      // The head is removed whether it succeeded or failed.
      operationQueue.poll();
      if (operation.isCompleted()) {
        // Only a successful InitOperation raises ALL_SERVICES_AVAILABLE, which also resets the
        // disconnect window.
        if (operation instanceof InitOperation) {
          this.updateConnectionState(ConnectionState.ALL_SERVICES_AVAILABLE);
        }
        LOG.info("ongoingOperation completed sucessfully: " + operation);
      } else {
        LOG.error("ongoingOperation completed without success: " + operation);
      }
    } else {
      LOG.error("ongoingOperation " + ongoingOperation + " does not match completed one: "
        + operation);
    }
    // Runs after a mismatch too, so a head operation that was never started still gets started.
    processNextOperation();
    return matches;
  }

  public synchronized void setCurrentPosition(UtmCoordinate currentPos) {
    LibState state = getLibState();
    // Uses the state tracked from LibEvents; in other states the request is only logged.
    if(state != LibState.RELATIVE_POSITIONING && state != LibState.ABSOLUTE_POSITIONING) {
      LOG.warn("setCurrentPosition only possible in absolute/relative " +
        "positioning state, current: " + state);
    } else {
      LOG.debug("currentPos: " + currentPos.toUtmString());
      IsuPosition currentIsuPos = new IsuPosition(currentPos, HeightType.RELATIVE);
      this.enqueueOperation(new SetCurrentPositionAction(currentIsuPos));
    }
  }

  public boolean addEventListener(EventListener listener) {
    return eventQueue.addObserver(listener);
  }

  public boolean removeEventListener(EventListener listener) {
    return eventQueue.removeObserver(listener);
  }

  public boolean addConnectionListener(IsuConnectionListener listener) {
    return connectionListeners.addObserver(listener);
  }

  public boolean removeConnectionListener(IsuConnectionListener listener) {
    return connectionListeners.removeObserver(listener);
  }

  @Override
  public void setSource(PositionListener source) {
    // Each source is added as an observer of the relay, which posts decoded positions to it.
    positionRelay.addObserver(source);
  }

  @Override
  public void unregisterTrack(PositionListener trackListener) {
    positionRelay.removeObserver(trackListener);
  }

  @Override
  public String getId() {
    // The device's Bluetooth address makes the id unique per device; getName returns the same
    // string.
    return "ISU " + device.getAddress();
  }

  /**
   * @return the id of this track.
   */
  @Override
  public String getName() {
    return getId();
  }

  /**
   * Used to check if the correct {@link BluetoothGattCallback} onXXXX called.
   *
   */
  public enum CallbackInfo{
    WRITE_START_POS(Call.WRITE, GattUuids.START_POSITION),
    WRITE_HEADING_POS(Call.WRITE, GattUuids.HEADING_POSITION),
    /**
     * These two entries share USER_EVENT and cannot be told apart by matches, so only their order
     * in expectCall distinguishes them.
     */
    WRITE_READY_FOR_INIT_WALK(Call.WRITE, GattUuids.USER_EVENT),
    WRITE_START_REINIT(Call.WRITE, GattUuids.USER_EVENT),
    WRITE_CURRENT_POSITION(Call.WRITE, GattUuids.CURRENT_POSITION),
    WRITE_NOTIFICATION_DESCRIPTOR(Call.WRITE, GattUuids.CLIENT_CONFIG_DESCRIPTOR),
    READ_LIB_EVENT(Call.READ, GattUuids.LIB_EVENT),
    READ_LIB_STATE(Call.READ, GattUuids.LIB_STATE),
    READ_BATTERY_STATE(Call.READ, GattUuids.BATTERY_STATE);

    private final Call callType;
    public final UUID incommingUuid;

    private CallbackInfo(Call callType, UUID incommingUuid) {
      this.callType = callType;
      this.incommingUuid = incommingUuid;
    }

    public boolean matches(UUID in, Call type) {
      // Both the UUID and the call type must agree; a read of a UUID expected as a write does not
      // match.
      return in.equals(incommingUuid) && callType == type;
    }

    public enum Call { READ, WRITE, CHANGE }
  }
}
