package com.beltavio.android.backend.utils;

/**
 * State shared with the thread which is currently tracking; tells whether
 * tracking is still active.
 */
public class TrackingState {

    /**
     * Read and written under this object's monitor by TrackingThread.
     */
    public boolean active;
    final TrackingThread owner;

    public TrackingState(TrackingThread owner) {
        this.owner = owner;
        // Starts active; calibration or cancellation clears it.
        this.active = true;
    }
}
