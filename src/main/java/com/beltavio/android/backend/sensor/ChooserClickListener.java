/*
 * Handles a row click in the chooser. It looks up the clicked label by index in shownSensors,
 * which backs the adapter, pauses sensor access, runs that label's action on the UI thread, clears
 * a calibrated position and closes the dialog.
 */
package com.beltavio.android.backend.sensor;

import android.content.DialogInterface;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.utils.AppHelper;

class ChooserClickListener implements DialogInterface.OnClickListener {
    final ShowChooserRunnable parent;

    ChooserClickListener(ShowChooserRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Access is paused first; SensorSelectRunnable turns it back on when its entry asks for a
        // restart.
        BackgroundService.getSensorAccess().setActive(false);
        String key = parent.owner.shownSensors.get(which);
        AppHelper.showToast(AppHelper
                .getStringRes(StringResources.configuring_sensor_for) +
                " " + key + "...");
        AppHelper.runOnUiThread(parent.owner.sensorActions.get(key));
        if (BackgroundService.getSensorAccess().isCalibrated()) {
            BackgroundService.getActivity().onPositionCleared();
        }
        dialog.dismiss();
    }
}
