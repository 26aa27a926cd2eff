/*
 * Button handler for the Google map screen that empties the activity's searchText field on each
 * click.
 */
package com.beltavio.android.maps.google;

import android.view.View;

class ClearSearchListener implements View.OnClickListener {
    final GoogleMapsActivity activity;

    ClearSearchListener(GoogleMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Clears only the search field; the map position and searchPoint stay as they are.
        activity.searchText.setText("");
    }
}
