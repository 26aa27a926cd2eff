/*
 * Runs one multi-step GATT exchange as an operation. A subclass queues its GATT actions in
 * startOperation and uses expectCall to register the acknowledgements it expects, in order. Each
 * read, write or descriptor-write callback is checked against the head of that FIFO: a match
 * removes it, while a mismatch, an empty queue or a non-success status sets the failed flag. When
 * the last expected call is consumed, the operation marks itself completed, hands itself to the
 * ProxyDelegate stored by handleService, and then runs onCompleted. handleService must therefore
 * run before any acknowledgement arrives.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.beltavio.android.backend.comm.ruag.ble.IsuProxy.CallbackInfo;
import com.beltavio.android.backend.comm.ruag.ble.IsuProxy.CallbackInfo.Call;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * used to execute an action from a list in steps
 *
 */
public abstract class AbstractGattOperation implements GattStepHandler {
  private static final Logger LOG = Logger.getLogger(AbstractGattOperation.class);

  /**
   * Callbacks in the exact order they must arrive; only the head is compared, and emptying the
   * queue through consumeCall is what completes the operation.
   */
  private final Queue<CallbackInfo> expectedCalls = new ArrayDeque<IsuProxy.CallbackInfo>();

  /**
   * Set only in handleService and dereferenced in consumeCall when the queue empties.
   */
  private ProxyDelegate callback;
  private boolean completed = false;
  private boolean started = false;
  /**
   * Set on any failed status or mismatch and never cleared by this class.
   */
  private boolean failed = false;

  public AbstractGattOperation() {
    super();
  }

  @Override
  public final boolean handleService(BluetoothGattService service, GattActionQueue gattQueue,
                               ProxyDelegate delegate) {
    this.callback = delegate;
    // Whatever startOperation returns becomes the started flag; IsuProxy.processNextOperation
    // removes the operation from its queue when this is false.
    started = startOperation(service, gattQueue);
    return started;
  }

  @Override
  public final boolean isStarted() {
    return started;
  }

  @Override
  public final boolean isCompleted() {
    return completed;
  }

  @Override
  public final boolean isFailed() {
    return failed;
  }

  /**
   * Common starting step: initialize the action and calls the next needed action.
   *
   * @param service
   * @param gattQueue
   * @return true if service detected correctly and actions are queued, false if error
   */
  protected abstract boolean startOperation(BluetoothGattService service, GattActionQueue gattQueue);

  protected abstract void onCompleted();

  protected final void expectCall(CallbackInfo info) {
    this.expectedCalls.add(info);
  }

  @Override
  public boolean handleCharacteristic(BluetoothGattCharacteristic characteristic) {
    // Declines every notification by default, so IsuProxy decodes changed characteristics itself
    // unless a subclass overrides this.
    return false;
  }

  @Override
  public boolean handleCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
   // A read that did not succeed marks the operation as failed and is not consumed.
   if (status != BluetoothGatt.GATT_SUCCESS) {
     LOG.error(toString() + ": read failed with status " + status + " for UUID: " + characteristic.getUuid());
     failed = true;
     return false;
   }
   return consumeCall(characteristic.getUuid(), Call.READ);
  }

  @Override
  public boolean handleCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        LOG.error(toString() + ": write failed with status " + status + " for UUID: " + characteristic.getUuid());
        failed = true;
        return false;
      }
      return consumeCall(characteristic.getUuid(), Call.WRITE);
  }

  @Override
  public boolean handleDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
    if (status != BluetoothGatt.GATT_SUCCESS) {
      LOG.error(toString() + ": descriptor write failed with status " + status + " for UUID: " + descriptor.getUuid());
      failed = true;
      return false;
    }
    // Descriptor writes are matched as WRITE calls, which is how an expected
    // WRITE_NOTIFICATION_DESCRIPTOR entry is consumed.
    return consumeCall(descriptor.getUuid(), Call.WRITE);
  }

  @Override
  public String toString() {
    String ret = this.getClass().getSimpleName();
    // getSimpleName is empty for anonymous classes, so the binary class name is used instead.
    return (ret.length() == 0 ? this.getClass().getName() : ret);
  }

  /**
   * Mark as executed the next expected call
   *
   * @param uuid
   * @return true if the expected call matches the given one
   */
  protected final boolean consumeCall(UUID uuid, Call callType) {
    boolean matches = false;
    if(expectedCalls.size() > 0) {
      CallbackInfo info = expectedCalls.peek();
      if( info.matches(uuid, callType)) {
        // poll removes the same head that peek just matched, so matches becomes true.
        matches = expectedCalls.poll() != null;
      } else {
        LOG.error(toString()+ ": unexpected call or UUID: " + uuid
          + " (" + GattUuids.nameOf(uuid) + ")"
          + " expected: " + info.incommingUuid + " (" + GattUuids.nameOf(info.incommingUuid) + ")");
      }
    } else {
      LOG.error(toString()+ ": queue of expected calls empty!");
    }
    if(matches) {
      // Example: with [A, B] expected, consuming A leaves one entry and nothing happens; consuming
      // B empties the queue and completes the operation.
      if(expectedCalls.isEmpty()) {
        completed = true;
        // completed is set before dispatch, so the receiver already sees isCompleted() as true;
        // onCompleted runs afterwards.
        callback.dispatch(AbstractGattOperation.this);
        onCompleted();
      }
    } else {
      LOG.error(toString()+ ": an error occured in ongoing operation, signal error");
      // On a mismatch, the expected call stays at the head and the operation is flagged failed.
      failed = true;
    }
    return matches;
  }
}
