/*
 * Runs GATT operations one at a time. Callers enqueue actions (characteristic reads and writes,
 * descriptor writes, service discovery) into a bounded FIFO, and each enqueue signals a
 * DelayedActionStarter that runs on its own daemon thread. The head action stays queued until
 * completeAction reports the same type and the same target object; that call removes it and
 * signals the starter so the next action can go. setGatt may be called only once per queue, and
 * close stops the starter, drops every pending action and closes the GATT.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.beltavio.android.backend.comm.ruag.ble.GattActionQueue.GattAction.State;
import com.beltavio.android.backend.comm.ruag.ble.GattActionQueue.GattAction.Type;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public class GattActionQueue
{

    private static final int QUEUE_CAPACITY = 1000;
    private static final Logger LOG = Logger.getLogger(GattActionQueue.class);
    /**
     * Holds at most 1000 actions. The head is the action being run or about to run, and it leaves
     * the queue only through completeAction, clearQueue or close.
     */
    final BlockingQueue<GattAction> actionQueue = new ArrayBlockingQueue<GattAction>(QUEUE_CAPACITY);
    private final DelayedActionStarter starter;
    BluetoothGatt gatt;


    /**
     * The starter thread begins running at construction, before any GATT is set. As a daemon
     * thread it does not keep the process alive.
     */
    public GattActionQueue()
    {
        this.starter = new DelayedActionStarter(this);
        Thread starterThread = new Thread(this.starter, "delayed action starter");
        starterThread.setDaemon(true);
        starterThread.start();
    }


    /**
     * Throws on any second call, even with the same object, so a queue is bound to a single GATT
     * for its whole life.
     */
    public void setGatt(BluetoothGatt gatt)
    {
        if (this.gatt != null)
        {
            throw new IllegalStateException("GATT has already been set");
        }

        this.gatt = gatt;
    }


    public BluetoothGatt getGatt()
    {
        return gatt;
    }


    /**
     * Stops the starter, discards queued actions without marking them complete, and then closes
     * the GATT if one was set.
     */
    public void close()
    {
        starter.stop();
        actionQueue.clear();

        if (gatt != null)
        {
            gatt.close();
        }
    }


    public int size()
    {
        return actionQueue.size();
    }


    /**
     * Retries the head action: an INITIATED head is put back to PENDING so the starter will start
     * it again. An empty queue is left alone and the starter is not signalled.
     */
    public void tryStartNext()
    {
        GattAction first = actionQueue.peek();
        if (first != null)
        {
            if (first.state == State.INITIATED)
            {
                // set an already initiated action back to pending
                first.state = State.PENDING;
            }

            starter.signal();
        }
    }


    /**
     * Returns how many actions were discarded; none of them are marked complete.
     */
    public int clearQueue()
    {
        int size = actionQueue.size();
        actionQueue.clear();
        return size;
    }


    /**
     * Reads of LIB_STATE are refused with a warning and nothing is queued.
     */
    public void readCharacteristic(BluetoothGattCharacteristic c)
    {
        if (c.getUuid().equals(GattUuids.LIB_STATE))
        {
            LOG.warn("libState cannot be ready yet");
        } else
        {
            enqueue(new GattAction(Type.CHARACTERISTIC_READ, c, null));
        }
    }


    public void writeCharacteristic(BluetoothGattCharacteristic c, byte[] data)
    {
        enqueue(new GattAction(Type.CHARACTERISTIC_WRITE, c, data));
    }


    private void readDescriptor(BluetoothGattDescriptor d)
    {
        enqueue(new GattAction(Type.DESCRIPTOR_READ, d, null));
    }


    private void writeDescriptor(BluetoothGattDescriptor d, byte[] data)
    {
        enqueue(new GattAction(Type.DESCRIPTOR_WRITE, d, data));
    }


    public void discoverServices()
    {
        enqueue(new GattAction(Type.SERVICES_DISCOVER, null, null));
    }


    /**
     * The local notification switch is set through the GATT first. Only if that succeeds is the
     * client-config descriptor write queued, with the enable or disable value. With no GATT set,
     * or when the switch call fails, only an error is logged.
     */
    public void setNotification(BluetoothGattCharacteristic c, boolean enable)
    {
        if (gatt == null || !gatt.setCharacteristicNotification(c, enable))
        {
            LOG.error("could not set notification to " + enable + " on " + GattUuids.nameOf(c.getUuid()));
        } else
        {
            BluetoothGattDescriptor d = c.getDescriptor(GattUuids.CLIENT_CONFIG_DESCRIPTOR);
            byte[] data = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            writeDescriptor(d, data);
        }
    }


    /**
     * Requires the CREATED state, so an action can be enqueued only once. offer never blocks: when
     * 1000 actions are already waiting, the action is dropped, logged and left in CREATED. The
     * starter is signalled in both cases, outside the lock.
     */
    private void enqueue(GattAction a)
    {
        a.checkState(State.CREATED);

        synchronized (actionQueue)
        {
            if (actionQueue.offer(a))
            {
                a.state = State.PENDING;
                LOG.debug("action queued: " + a);
            } else
            {
                LOG.error("could not queue GATT action, too many pending actions: " + actionQueue.size());
            }
        }

        starter.signal();
    }


    /**
     * Only the head is compared. On a mismatch the queue is left unchanged and false is returned.
     * For example, a CHARACTERISTIC_READ completion for c while the head is a DESCRIPTOR_WRITE on
     * d returns false. Service discovery matches with a null subject.
     */
    public boolean completeAction(Type completedType, Object subject)
    {
        boolean result;
        synchronized (actionQueue)
        {
            GattAction pending = actionQueue.peek();
            if (pending != null)
            {
                if (pending.matches(completedType, subject))
                {
                    actionQueue.remove();
                    pending.state = State.HANDLED_COMPLETELY;
                    LOG.debug("pending action completed: " + pending);
                    starter.signal();
                    result = true;
                } else
                {
                    LOG.error("pending action " + pending + " does not match completed action: " + completedType + ", " + subject);
                    result = false;
                }
            } else
            {
                LOG.error("no action in pending queue to match completed action: " + completedType);
                result = false;
            }
        }

        return result;
    }

    /**
     * An action's state runs CREATED, then PENDING once it is enqueued, then INITIATED, then
     * HANDLED_COMPLETELY once completeAction removes it; tryStartNext can move INITIATED back to
     * PENDING.
     */
    public static class GattAction
    {
        public enum Type
        {
            SERVICES_DISCOVER, CHARACTERISTIC_READ, CHARACTERISTIC_WRITE, DESCRIPTOR_READ, DESCRIPTOR_WRITE;
        }

        enum State
        {
            CREATED, PENDING, INITIATED, HANDLED_COMPLETELY;
        }

        public final Type type;
        public final Object target;
        public final byte[] data;
        State state = State.CREATED;


        GattAction(Type type, Object subject, byte[] data)
        {
            this.type = type;
            this.target = subject;
            this.data = data;
        }


        /**
         * Targets are compared by reference, so a different object with the same UUID does not
         * match.
         */
        public boolean matches(Type t, Object s)
        {
            return this.type == t && this.target == s;
        }


        public void checkState(State expected)
        {
            if (state != expected)
            {
                throw new IllegalStateException("expected/current state: " + expected + "/" + state);
            }
        }


        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("GattAction ").append(type.toString());

            UUID uuid = getUuid();
            if (uuid != null)
            {
                sb.append(' ').append(GattUuids.nameOf(uuid));
                sb.append(" uuid=");
                sb.append(uuid.toString());
            } else
            {
                sb.append(" no-uuid");
            }

            return sb.toString();
        }


        /**
         * Returns null for SERVICES_DISCOVER. The casts rely on the target's class matching the
         * action type.
         */
        private UUID getUuid()
        {
            UUID uuid = null;
            if (type == Type.CHARACTERISTIC_READ || type == Type.CHARACTERISTIC_WRITE)
            {
                BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) target;
                uuid = c.getUuid();
            } else if (type == Type.DESCRIPTOR_READ || type == Type.DESCRIPTOR_WRITE)
            {
                BluetoothGattDescriptor d = (BluetoothGattDescriptor) target;
                uuid = d.getUuid();
            }

            return uuid;
        }
    }
}
