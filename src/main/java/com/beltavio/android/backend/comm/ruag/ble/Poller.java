/*
 * Background daemon thread that queues characteristic reads to keep ISU values fresh while the
 * proxy's operation queue is empty. Every second it checks three timers. The error code is read at
 * most every 10 s. The lib event is read every second, but only during an init walk. Position is
 * read only after a first position has arrived and none has come for 30 s. As a position, event
 * and error listener, it resets those timers whenever fresh data arrives, so its polls fill gaps
 * instead of duplicating received values.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.ArrayList;
import java.util.List;

class Poller extends Thread implements PositionListener, EventListener {
    private static final long POSITION_POLL_MS = 30L * 1000L;
    private static final long ERROR_POLL_MS = 10L * 1000L;
    private static final long LIB_EVENT_POLL_MS = 1000L;
    private static final long LOOP_INTERVAL_MS = 1000L;
    private static final long BACKOFF_MS = 5000L;

    final IsuProxy proxy;

    /**
     * Checked once per loop turn; requestStop also interrupts the sleep, so the check comes soon.
     */
    private boolean stopped = false;
    private boolean initWalkActive;
    
    private LibEvent lastLibEvent;
    private long lastLibEventPoll;
    private long lastPositionPoll;
    private long lastStatePoll;
    private long lastErrorPoll;

    public Poller(IsuProxy proxy) {
        super("BLE polling");

        this.proxy = proxy;
        // -1 makes the error and lib-event polls due on the first turn. Position polling stays off
        // because it needs a positive last time, which only onPosition sets.
        this.lastErrorPoll = this.lastStatePoll = this.lastPositionPoll = this.lastLibEventPoll = -1;
        // Lib-event polling stays off until an init walk begins or INIT_WALK_CONTINUED arrives.
        this.lastLibEvent = LibEvent.IMU_WARMUP_STARTED;
        this.initWalkActive = false;

        super.setDaemon(true);
    }

    @Override
    public void run() {
        List<String> polledstates = new ArrayList<>();

        while (!stopped) {
            try {
                long now = System.currentTimeMillis();

                // Polls are added only when no operation is queued; otherwise the turn just
                // sleeps.
                if (proxy.operationQueue.isEmpty()) {
                    polledstates.clear();

                    BluetoothGattCharacteristic characteristic;

                    if (now - lastErrorPoll > ERROR_POLL_MS) {
                        characteristic = proxy.isuService.getCharacteristic(GattUuids.ERROR_CODE);
                        proxy.gattQueue.readCharacteristic(characteristic);

                        // Set when the read is queued, and set again by onError when a value
                        // arrives.
                        lastErrorPoll = now;

                        polledstates.add("Error");
                    }

                    // Example: with an init walk active and the last lib-event poll 1200 ms ago,
                    // the read is queued; at 800 ms it waits for a later turn.
                    if (shouldPollLibEvent() && (now - lastLibEventPoll > LIB_EVENT_POLL_MS)) {
                        characteristic = proxy.isuService.getCharacteristic(GattUuids.LIB_EVENT);
                        proxy.gattQueue.readCharacteristic(characteristic);

                        lastLibEventPoll = now;

                        polledstates.add("LibEvent");
                    }

                    // Example: a position received at t=0 arms this poll. With no further
                    // positions, the first read is queued on the first turn after t=30 s, and
                    // again every 30 s after that.
                    if (lastPositionPoll > 0 && ((now - lastPositionPoll) > POSITION_POLL_MS)) {
                        characteristic = proxy.isuService.getCharacteristic(GattUuids.POSITION);
                        proxy.gattQueue.readCharacteristic(characteristic);

                        lastPositionPoll = now;

                        polledstates.add("IsuPosition");
                    }

                    // Builds text such as "polled: Error,LibEvent". setLength drops the trailing
                    // comma, which is present because the list is non-empty here.
                    if (polledstates.size() > 0 && IsuProxy.LOG.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder("polled: ");
                        for (String state : polledstates) {
                            sb.append(state).append(',');
                        }
                        sb.setLength(sb.length() - 1);

                        IsuProxy.LOG.debug(sb.toString());
                    }

                    polledstates.clear();
                }

                // Sleeps even when the queue is busy, so the loop runs about once a second at
                // most.
                Thread.sleep(LOOP_INTERVAL_MS);
            } catch (InterruptedException e) {
                IsuProxy.LOG.trace("BLE polling has been interrupted", e);
            }
        }
    }
    
    /**
     * True after beginInitWalk until START_INIT_WALK is seen, or while the last event was
     * INIT_WALK_CONTINUED.
     */
    private boolean shouldPollLibEvent() {
        return initWalkActive || lastLibEvent == LibEvent.INIT_WALK_CONTINUED;
    }

    public void requestStop() {
        stopped = true;
        super.interrupt();
    }

    /**
     * Turns lib-event polling on until the device reports START_INIT_WALK.
     */
    public void beginInitWalk() {
        initWalkActive = true;
    }

    @Override
    public void onPosition(TrackOwner owner, TimestampedPosition position) {
        // Any received position arms position polling and pushes the next read 30 s out.
        lastPositionPoll = System.currentTimeMillis();
    }

    @Override
    public void onLibEvent(IsuProxy proxy, LibEvent event) {
        lastLibEvent = event;

        // Any received event pushes the next lib-event read a full second out.
        lastLibEventPoll = System.currentTimeMillis();
        
        if (event == LibEvent.START_INIT_WALK) {
            initWalkActive = false;
        }
    }

    @Override
    public void onError(IsuProxy proxy, Error error) {
        // A received error counts as a fresh read and pushes the next error poll 10 s out.
        lastErrorPoll = System.currentTimeMillis();
    }

    @Override
    public void onBatteryState(IsuProxy proxy, BatteryState state) { }
}
