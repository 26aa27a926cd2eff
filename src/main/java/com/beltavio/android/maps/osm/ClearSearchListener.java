/*
 * Button handler for the OSM screen that empties the activity's searchField on each click and
 * changes nothing else.
 */
package com.beltavio.android.maps.osm;

import android.view.View;

/**
 * Click listener that clears the search field.
 *
 */
class ClearSearchListener implements View.OnClickListener {
    final OSMActivity activity;

    ClearSearchListener(OSMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Setting empty text clears the field; it does not remove the view.
        activity.searchField.setText("");
    }
}
