/*
 * Click and long-click handling for a POI list row. A click selects the row and scrolls to it,
 * then branches. A category row, while the adapter has no categories, shows its children, or a
 * single placeholder when there are none. Any other row focuses the POI and either shows it or
 * opens its info screen, depending on the adapter's hasFilter flag. A long click on a user POI
 * opens it for modification.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.ArrayList;
import java.util.List;

/** @brief Rückmeldung bei Anzeigebereich */
class PoiItemClickListener implements View.OnClickListener, View.OnLongClickListener {

    @Override
	public void onClick(View view) {
		if (this.position >= 0) {
			owner.selectedPosition = this.position;
			owner.notifyDataSetChanged();
			owner.listView.smoothScrollToPosition(position);
			ObjectOfInterest poi = owner.items.get(this.position);
			if (owner.activity.isNoPoisPlaceholder(poi))
				return;
			if (owner.activity.isListLocked(poi))
				return;
			if (owner.categories.size() == 0 && owner.isCategory(poi)) { // higher levels
				if (poi.hasChildren()) {
					owner.updatePois(poi, poi.getChildren(), owner.hasFilter, false);
					// After the list is replaced, it is opened again only if the POI lies inside
					// the selected subtree, with the filter menu closed first.
					if (owner.activity.isInSelectedSubtree(poi)) { // maybe re-open list
						owner.activity.resetOverlays().setFilterMenuState(false);
						owner.activity.showList(poi);
					}
				} else {
					// A childless category gets a one-item list holding the activity's
					// placeholder, so an empty-state row is shown instead of nothing.
					List<ObjectOfInterest> list = new ArrayList<ObjectOfInterest>();
					list.add(owner.activity.getNoPoisInList(poi)); // category dummy
					owner.updatePois(poi, list, owner.hasFilter, false);
				}
			} else { // leaf level
				owner.setFocusedPoi(poi, true);
				// Without a filter the POI itself is shown; with one, only the info screen opens
				// over the reset overlays.
				if (!owner.hasFilter) { // simple list
					owner.activity.showPoi(poi);
				} else {
					owner.activity.resetOverlays().setInfoScreenVisibility(true, poi);
				}
			}

		}
	}

    @Override
    public boolean onLongClick(View view) {
        // True is returned whether or not the POI is a user POI, so every long click is reported
        // as consumed.
        boolean ok = true;
        ObjectOfInterest poi = owner.items.get(this.position);
        if (poi.isUserPoi()) {
            owner.activity.modifyPoi(poi);
            ok = true;
        }
        return ok;
    }
	
	protected int position;
    final SearchResultAdapter owner;
	
	PoiItemClickListener(SearchResultAdapter owner) {
		this.owner = owner;
		this.position = -1;
	}
}
