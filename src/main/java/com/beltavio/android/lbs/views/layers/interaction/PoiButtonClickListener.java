/*
 * Click handler for a POI row's button. It looks up the POI at its stored position in the owning
 * SearchResultAdapter and opens that POI's children in the list. It does nothing when the list is
 * locked, when the row is the no-POIs placeholder, or when switching group fails.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

/** @brief Rückmeldung bei Active-Aktion */
class PoiButtonClickListener implements View.OnClickListener {

    @Override
	public void onClick(View view) {
		// position stays -1 until it is assigned, and clicks are ignored while it is negative.
		if (this.position >= 0) {
			ObjectOfInterest poi = owner.items.get(this.position);
			if (owner.activity.isListLocked(poi))
				return;
			boolean isActive = owner.activity.isInSelectedSubtree(poi);
			if (owner.activity.isNoPoisPlaceholder(poi))
				return;
			// changeGroup is only asked when the POI lies outside the selected subtree, and a
			// false result cancels the update.
			if(!isActive && !owner.activity.changeGroup(poi))
				return;
			owner.updatePois(poi, poi.getChildren(), owner.hasFilter, false);// update
		}
	}
    
    protected int position;
    final SearchResultAdapter owner;
    
    PoiButtonClickListener(SearchResultAdapter owner) {
    	this.owner = owner;
    	this.position = -1;
    }
}
