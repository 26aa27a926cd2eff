package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

/** @brief Rückmeldung bei Active-Aktion */
class PoiButtonClickListener implements View.OnClickListener {

    @Override
	public void onClick(View view) {
		// Position -1 means the holder has not been bound to a row yet, so clicks before binding
		// do nothing.
		if (this.position >= 0) {
			ObjectOfInterest poi = owner.items.get(this.position);
			if (owner.activity.isPoiLocked(poi))
				return;
			boolean isActive = owner.activity.getPoiStore().getActivePois().contains(poi);
			if (owner.activity.isPoiDisabled(poi))
				return;
			// An inactive POI is only expanded if activation succeeds; an already active one skips
			// activation.
			if(!isActive && !owner.activity.tryActivatePoi(poi))
				return;
			// Shows the POI's children, keeping the adapter's current filter state.
			owner.updatePois(poi, poi.getChildren(), owner.hasFilter, false);// update
		}
	}
    
    protected int position;
    final PoiListAdapter owner;
    
    PoiButtonClickListener(PoiListAdapter owner) {
    	this.owner = owner;
    	this.position = -1;
    }
}
