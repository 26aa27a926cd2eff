package com.beltavio.android.backend.comm.ruag.ble;

/**
 * Receives ISU events; IsuEventDispatcher calls the method that matches each event type.
 */
public interface EventListener {
    void onLibEvent(IsuProxy proxy, LibEvent event);
    void onError(IsuProxy proxy, Error error);
    void onBatteryState(IsuProxy proxy, BatteryState state);
}
