/*
 * Runs on the UI thread to create the ImageListAdapter over shownSensors, sensorIcons and
 * sensorLevels, set the title and click listener, then call buildSensorList, which fills the
 * still-empty list through UpdateShownSensorsRunnable.
 */
package com.beltavio.android.backend.sensor;

import com.beltavio.android.backend.LayoutResources;
import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;

class ShowChooserRunnable implements Runnable {
    final BluetoothSensorDialog owner;

    ShowChooserRunnable(BluetoothSensorDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.sensorAdapter =
                new ImageListAdapter(AppHelper.getContext(),
                        LayoutResources.text_icon_menu_row,
                        owner.shownSensors,
                        owner.sensorIcons,
                        owner.sensorLevels);
        owner.setTitle(StringResources.sensors_chooser);

        // -1 leaves no row preselected.
        owner.setSingleChoiceItems(owner.sensorAdapter, -1, new ChooserClickListener(this));
        owner.buildSensorList();
    }
}
