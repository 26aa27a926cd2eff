/*
 * Delivers one queued ISU event to one listener according to its type. Received lib events, errors
 * and battery states each go to the matching listener method, with the payload cast to that type.
 * The event is expected as the first argument, and any other type throws RuntimeException.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import at.ixdavan.bauinf.utils.ObserverNotifier;

class IsuEventDispatcher implements ObserverNotifier<EventListener> {
    @Override
    public void dispatch(EventListener listener, Object... objects) {
        IsuEventQueue.IsuEvent event = (IsuEventQueue.IsuEvent) objects[0];

        switch (event.type) {
            case EVENT_RECEIVED:
                listener.onLibEvent(event.proxy, (LibEvent) event.payload);
                break;

            case ERROR_RECEIVED:
                listener.onError(event.proxy, (Error) event.payload);
                break;

            case BATTERY_STATE_RECEIVED:
                listener.onBatteryState(event.proxy, (BatteryState) event.payload);
                break;

            default:
                throw new RuntimeException("unknown event: " + event.type);
        }
    }
}
