/*
 * Follows the ISU library state by mapping each received lib event to a LibState, starting from
 * IMU_WARMUP. Error and battery-state callbacks are ignored. getState returns the latest state.
 * Every event is logged together with the resulting state, even when the state does not change.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import org.apache.log4j.Logger;

public class StateTracker implements EventListener {
    private static final Logger logger = Logger.getLogger(StateTracker.class);

    /**
     * State reported before any event arrives.
     */
    private LibState state = LibState.IMU_WARMUP;

    @Override
    public void onError(IsuProxy proxy, Error error) {
        // nothing to do
    }

    @Override
    public void onLibEvent(IsuProxy proxy, LibEvent event) {
            switch (event) {
                case IMU_WARMUP_STARTED:
                    state = LibState.IMU_WARMUP;
                    break;

                case IMU_WARMUP_COMPLETED:
                // Both the end of warm-up and an explicit calibration start put the tracker in
                // CALIBRATING.
                case START_CALIBRATION:
                    state = LibState.CALIBRATING;
                    break;

                case CALIBRATION_COMPLETED:
                    state = LibState.WAIT_FOR_USER_EVENT;
                    break;

                case START_INIT_WALK:
                // A continued init walk also sets INIT_WALK_POSITIONING, so a tracker that missed
                // START_INIT_WALK still catches up.
                case INIT_WALK_CONTINUED:
                    state = LibState.INIT_WALK_POSITIONING;
                    break;

                case INIT_WALK_COMPLETED:
                    state = LibState.ABSOLUTE_POSITIONING;
                    break;

                case RELATIVE_POSITIONING_STARTED:
                    state = LibState.RELATIVE_POSITIONING;
                    break;

                case SHUTDOWN_COMPLETED:
                    state = LibState.SHUT_DOWN;
                    break;

                case CURRENT_POSITION_SET:
                    // does not change the state
                    break;

                // Recognised but ignored. Any event not listed falls to default, which logs an
                // error and keeps the current state.
                case UNKNOWN_EVENT:
                    break;

                default:
                    logger.error("unknown event: " + event);
            }

        logger.info("received " + event + " new state: " + state);
    }

    @Override
    public void onBatteryState(IsuProxy proxy, BatteryState state) {
        // nothing to do
    }

    public LibState getState() {
        return state;
    }
}
