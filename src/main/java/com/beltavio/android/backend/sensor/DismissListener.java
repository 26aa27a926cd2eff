/*
 * Runs when the chooser closes. It hides the progress indicator, cancels any running discovery,
 * and restores Bluetooth to its state at dialog creation unless sensor access is calibrated. It
 * then unregisters the receiver, which removes all three broadcast registrations.
 */
package com.beltavio.android.backend.sensor;

import android.content.DialogInterface;
import android.util.Log;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.utils.AppHelper;

class DismissListener implements DialogInterface.OnDismissListener {
    final BluetoothSensorDialog owner;

    DismissListener(BluetoothSensorDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Make sure we're not doing discovery anymore
        BackgroundService.getActivity().setProgressBarIndeterminateVisibility(false);
        if (owner.bluetoothAdapter != null) {
            Log.d(BluetoothSensorDialog.LOG_TAG, "Stopping Bluetooth device discovery");
            owner.bluetoothAdapter.cancelDiscovery();

            // With a calibrated sensor, Bluetooth is left in its current state.
            if(!BELTAVIOSensorAccess.getInstance().isCalibrated()){
                AppHelper.setBluetoothEnabled(owner.btWasEnabled);
                Log.d(BluetoothSensorDialog.LOG_TAG, "Setting bluetooth system back to startup state: " + owner.btWasEnabled);
            }
            Log.d(BluetoothSensorDialog.LOG_TAG, "Discovery canceled");
        }
        // Unregister broadcast listeners
        BackgroundService.getActivity().unregisterReceiver(owner.discoveryReceiver);
    }
}
