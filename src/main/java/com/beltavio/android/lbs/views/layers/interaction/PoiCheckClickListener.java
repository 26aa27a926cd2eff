/*
 * Click handler for a row's info action. It marks the clicked row as selected in the
 * SearchResultAdapter, redraws the list and scrolls to the row. Then, only for rows that are
 * neither the placeholder nor a category, it focuses that POI and shows its info screen.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

/** @brief Rückmeldung bei Info-Aktion */
class PoiCheckClickListener implements View.OnClickListener {

    @Override
	public void onClick(View view) {
		if (this.position >= 0) {
			// Selection, redraw and scrolling happen before the placeholder and category checks,
			// so those rows still become highlighted.
			owner.selectedPosition = position;
			owner.notifyDataSetChanged();
			owner.listView.smoothScrollToPosition(position);
			final ObjectOfInterest poi = owner.getFocusedPoi();
			final ObjectOfInterest item = owner.items.get(this.position);
			if (owner.activity.isNoPoisPlaceholder(item))
				return;
			if (owner.isCategory(item)) {
				return;
			}
			// Focus is only reset when the clicked item differs from the currently focused POI.
			if (!item.equals(poi))
				owner.setFocusedPoi(item, true);
			// The info screen call is handed to AppHelper.runOnUiThread. item is final so the
			// anonymous Runnable can capture it.
			AppHelper.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					owner.activity.resetOverlays().setInfoScreenVisibility(true, item);
				}
			});
		}
	}
    
    protected int position;
    final SearchResultAdapter owner;
    
    PoiCheckClickListener(SearchResultAdapter owner) {
    	this.owner = owner;
    	this.position = -1;
    }
}
