/*
 * Runs a worker loop that starts the action at the head of a GATT action queue on that queue's
 * BluetoothGatt handle. On each wake-up the loop checks two triggers: a signal that came more than
 * 20 ms after the last check, or a full second since the last check. In either case it tries to
 * start the head action; otherwise it waits up to a second. signal records a time and wakes the
 * loop, wake only wakes it, and stop ends it. Only a PENDING action is started, and on success it
 * is marked INITIATED so it is not started twice; this class only peeks and never removes it.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.apache.log4j.Logger;

class DelayedActionStarter implements Runnable {

    /**
     * A signal counts only if it came more than this many ms after the last check. Example: a
     * check at 1000 and a signal at 1015 give 15, so nothing starts until the next poll.
     */
    private static final long SIGNAL_WINDOW_MS = 20L;
    /**
     * Fallback period: the head action is tried once this many ms have passed since the last
     * check, even without a signal. It is also the longest single wait.
     */
    private static final long POLL_INTERVAL_MS = 1000L;

    private final Logger logger;

    final GattActionQueue queue;

    private long lastSignalTime;
    private long lastCheckTime;

    /**
     * Set by stop and checked once per loop turn; stop also notifies, so a waiting loop exits
     * without waiting out the second.
     */
    private boolean stopRequested;

    public DelayedActionStarter(GattActionQueue queue) {
        this.queue = queue;
        this.logger = Logger.getLogger(DelayedActionStarter.class);

        this.stopRequested = false;

        // Both times start equal, so the first start waits for a later signal or a full poll
        // interval.
        lastSignalTime = lastCheckTime = System.currentTimeMillis();
    }

    @Override
    public void run() {
        while (!stopRequested) {
            try {
                long now = System.currentTimeMillis();

                // The signal time is compared with the last check, not with now. After a start the
                // check time moves past the signal, so each signal triggers at most once.
                boolean isSignaled = (lastSignalTime - lastCheckTime) > SIGNAL_WINDOW_MS;
                boolean isPolling  = (now - lastCheckTime) > POLL_INTERVAL_MS;

                if (isSignaled || isPolling) {
                    startNextAction();
                    // Advancing the check time here clears both triggers for the next turn.
                    lastCheckTime = now;
                }

                // The timed wait returns early when signal, wake or stop calls notify on this same
                // object.
                synchronized (this) {
                    this.wait(POLL_INTERVAL_MS);
                }
            } catch (InterruptedException e) {
                logger.debug("interruption occured");
            } catch (Exception e) {
                logger.error("exception on delayed action starter", e);
            }
        }

        logger.info("shutdown completed");
    }

    /**
     * Wakes the loop without recording a signal, so an action starts only if the poll interval has
     * also passed.
     */
    public synchronized void wake() {
        notify();
    }

    /**
     * Records the signal time before waking, so the woken loop treats it as a trigger when it lies
     * more than 20 ms after the last check.
     */
    public synchronized void signal() {
        lastSignalTime = System.currentTimeMillis();
        notify();
    }

    public synchronized void stop() {
        stopRequested = true;
        notify();
    }

    /**
     * Starts at most one action per call: the queue head, read with peek so it stays queued.
     */
    private synchronized void startNextAction() {
        GattActionQueue.GattAction action = queue.actionQueue.peek();

        // Nothing happens for an empty queue, a missing GATT handle, or a head that is not
        // PENDING. Only the missing handle is logged.
        if (action == null || queue.gatt == null || action.state != GattActionQueue.GattAction.State.PENDING) {
            if (queue.gatt == null) {
                logger.error("not GATT instance available to perform actions");
            }

            return;
        }

        boolean success = false;

        switch (action.type) {
            case CHARACTERISTIC_READ:
                success = queue.gatt.readCharacteristic((BluetoothGattCharacteristic) action.target);
                break;

            case CHARACTERISTIC_WRITE: {
                    BluetoothGattCharacteristic char_ = (BluetoothGattCharacteristic) action.target;

                    // With empty data, off stays true, so the characteristic is written with the
                    // value it already holds. A failed setValue skips the write and leaves success
                    // false.
                    boolean off = true;
                    if (action.data.length > 0) {
                        off = char_.setValue(action.data);

                        if (!off) {
                            logger.error("could not set value on characteristic " + GattUuids.nameOf(char_.getUuid()));
                        }
                    }

                    if (off) {
                        success = queue.gatt.writeCharacteristic(char_);
                    }
                }
                break;

            case DESCRIPTOR_READ:
                success = queue.gatt.readDescriptor((BluetoothGattDescriptor) action.target);
                break;

            case DESCRIPTOR_WRITE: {
                    BluetoothGattDescriptor desc = (BluetoothGattDescriptor) action.target;

                    // Same rule as the characteristic write: empty data writes the descriptor's
                    // current value.
                    boolean off = true;

                    if (action.data.length > 0) {
                        off = desc.setValue(action.data);

                        if (!off) {
                            logger.error("could not set value on descriptor " + GattUuids.nameOf(desc.getUuid()));
                        }
                    }

                    if (off) {
                        success = queue.gatt.writeDescriptor(desc);
                    }
                }
                break;

            case SERVICES_DISCOVER:
                success = queue.gatt.discoverServices();
                break;

            default:
                // The exception goes up to run, which logs it; the action stays PENDING at the
                // head.
                throw new IllegalStateException("unknown action type: " + action.type);
        }

        // On failure the action stays PENDING, so the next signal or poll tries it again.
        if (success) {
            action.state = GattActionQueue.GattAction.State.INITIATED;
            logger.debug("initiated next action: " + action);
        } else {
            logger.error("could not initiate action: " + action);
        }
    }
}
