package com.beltavio.android.tracks.views;

import com.beltavio.android.backend.views.BELTAVIONavigationViewController$BaseLayer;
import com.beltavio.android.backend.views.Animatable;

/**
 * Layer combinations of the tracks view.
 * 
 * 
 */
public enum BELTAVIOTracksViewController$Layer implements Animatable {

	/**
	 * Combines the minimal navigation layers with the data, rotation and quit buttons.
	 */
	FULL_MAP_SCREEN_LAYERS_COMBINATION(
			BELTAVIONavigationViewController$BaseLayer.MINIMAL_NAVIGATION_UI_LAYERS_COMBINATION,
			BELTAVIONavigationViewController$BaseLayer.MANAGE_DATA_CONTEXT_BUTTON_LAYER,
			BELTAVIONavigationViewController$BaseLayer.ROTATION_LAYER,
			BELTAVIONavigationViewController$BaseLayer.QUIT_APP_BUTTON_LAYER);

	private final long mask;
	private boolean shouldBeUsed = true;

	/**
	 * With no layers given, the mask gets its own bit above every base layer bit, offset by the
	 * ordinal.
	 */
	private BELTAVIOTracksViewController$Layer(Animatable... layers) {
		if (layers == null || layers.length == 0) {
			mask = BELTAVIONavigationViewController$BaseLayer.maxHighestBit(BELTAVIONavigationViewController$BaseLayer.values())
					* ((long) Math.pow(2, this.ordinal() + 1));
		} else {
			mask = BELTAVIONavigationViewController$BaseLayer.combineMasks(layers);
		}
	}

	/**
	 * Returns the layer bit mask, not a time value.
	 */
	@Override
	public long getTimestamp() {
		return mask;
	}

	@Override
	public void setAnimating(boolean shouldAnimate) {
		// Only stores the flag; nothing here animates.
		this.shouldBeUsed = shouldAnimate;
	}

	@Override
	public boolean isAnimating() {
		return shouldBeUsed;
	}
}
