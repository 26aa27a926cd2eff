/*
 * Looks up the place typed in the search field. The activity's geoCoder is asked first, on the
 * click thread; on an IOException the same query goes to a GeocodeTask and the thread waits for
 * it. The first match becomes searchPoint, the map animates there and the field shows the match's
 * formatted address; with no match a dialog says so.
 */
package com.beltavio.android.maps.google;

import android.app.AlertDialog;
import android.location.Address;
import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.maps.GeocodeTask;
import com.beltavio.android.resources.ResourceIds;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class SearchButtonListener implements View.OnClickListener {
    final GoogleMapsActivity activity;

    SearchButtonListener(GoogleMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // When the direct call throws, this empty list is the one handed to GeocodeTask, so the
        // checks below see whatever the task added.
        List<Address> foundAddresses = new ArrayList<Address>();
        try {
            // Asks for at most 5 matches, but only the first is used below.
            foundAddresses = activity.geoCoder.getFromLocationName(activity.searchText.getText().toString(), 5);
        } catch (IOException e) {
            // Fallback after a geocoder IOException: the task gets the same query and the list to
            // fill, and this thread blocks until notified.
            GeocodeTask gc = new GeocodeTask(activity.searchText.getText().toString(), foundAddresses);
            gc.execute();
            // Because isDone is tested while holding the task's monitor, a notify sent before wait
            // is not missed.
            synchronized (gc) {
                try {
                    // This blocks the click thread until the task has ended and notified.
                    while (!gc.isDone()) {
                        gc.wait();
                    }
                } catch (InterruptedException ex) {
                    // On interruption the wait ends and the code goes on with whatever the list
                    // holds.
                    e.printStackTrace();
                }
            }
        }
        // An empty list, from no match or from a failed fallback, falls through to the "not found"
        // dialog.
        if (foundAddresses.size() > 0) {
            // center the map on the first found location
            int lat = (int) (foundAddresses.get(0).getLatitude() * 1E6);
            // GeoPoint takes microdegrees, e.g. 48.137154 degrees becomes 48137154; the cast
            // truncates toward zero.
            int lng = (int) (foundAddresses.get(0).getLongitude() * 1E6);
            // searchPoint stays on the activity after the search.
            activity.searchPoint = new GeoPoint(lat, lng);
            activity.googleMapsController.animateTo(activity.searchPoint);
            // Replaces the typed query with the formatted address of the match.
            activity.searchText.setText(activity.getAddressString(foundAddresses.get(0)));
            activity.mapView.invalidate();
        } else {
            AlertDialog.Builder sDialog = new AlertDialog.Builder(activity);
            sDialog.setTitle(AppHelper.getStringRes(ResourceIds.google_search_dialog_title));
            sDialog.setMessage(AppHelper.getStringRes(ResourceIds.search_dialog_message));
            // A null listener makes the button only dismiss the dialog.
            sDialog.setPositiveButton(AppHelper.getStringRes(ResourceIds.search_dialog_close_text), null);
            sDialog.show();
        }
    }
}
