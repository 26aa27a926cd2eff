/*
 * Tracks variant of the navigation view controller that fixes which base layers it creates and
 * defines one layer combination for a full-screen map. Outside edit mode the parent's layers are
 * replaced by a fixed list of ten; in edit mode the parent's layers are kept. showFullMapScreen
 * pushes that combination and requests a redraw.
 */
package com.beltavio.android.tracks.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.Animatable;

public class BELTAVIOTracksViewController extends
		BELTAVIONavigationViewController {

	public BELTAVIOTracksViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void setupLayers(boolean isInsideEditMode, Context context,
			AttributeSet attrs) {
		super.setupLayers(isInsideEditMode, context, attrs);
	}

	@Override
	protected Animatable[] createLayers(boolean isInsideEditMode,
			Context context, AttributeSet attrs) {
		Animatable[] layers = super.createLayers(isInsideEditMode, context,
				attrs);
		LinearLayout.LayoutParams paramsFill = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		RelativeLayout.LayoutParams paramsLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// The fixed list replaces the parent's result outright, so layers the parent adds show up
		// here only in edit mode.
		if (!isInsideEditMode) {
			layers = new Animatable[] { BELTAVIONavigationViewController.BaseLayer.IMAGE_LAYER,
					BELTAVIONavigationViewController.BaseLayer.PLAN_LAYER,
					BELTAVIONavigationViewController.BaseLayer.ROUTING_LAYER,
					BELTAVIONavigationViewController.BaseLayer.POSITION_LAYER,
					BELTAVIONavigationViewController.BaseLayer.MAP_BUTTONS_LAYER,
					BELTAVIONavigationViewController.BaseLayer.QUIT_APP_BUTTON_LAYER,
					BELTAVIONavigationViewController.BaseLayer.MANAGE_DATA_CONTEXT_BUTTON_LAYER,
					BELTAVIONavigationViewController.BaseLayer.ROTATION_LAYER,
					BELTAVIONavigationViewController.BaseLayer.MANAGE_DATA_CONTEXT_LAYER,
					BELTAVIONavigationViewController.BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER };
		}
		return layers;
	}

	public void showFullMapScreen() {
		pushLayerGroup(Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION);
		// postInvalidate schedules a redraw from any thread, so this method also works when called
		// off the UI thread.
		postInvalidate();
	}

	/**
	 * Layer combinations of the tracks view.
	 * 
	 * 
	 */
	public enum Layer implements Animatable {

		FULL_MAP_SCREEN_LAYERS_COMBINATION(
				BELTAVIONavigationViewController.BaseLayer.MINIMAL_NAVIGATION_UI_LAYERS_COMBINATION,
				BELTAVIONavigationViewController.BaseLayer.MANAGE_DATA_CONTEXT_BUTTON_LAYER,
				BELTAVIONavigationViewController.BaseLayer.ROTATION_LAYER,
				BELTAVIONavigationViewController.BaseLayer.QUIT_APP_BUTTON_LAYER);

		private final long mask;
		/**
		 * Each enum constant is one shared instance, so this flag, changed through setAnimating,
		 * applies to every user of the constant; it starts true.
		 */
		private boolean shouldBeUsed = true;

		private Layer(Animatable... layers) {
			// With no layers given, the mask is maxHighestBit of all BaseLayer values scaled by 2
			// to the power of the ordinal plus one, so ordinal 0 doubles it and ordinal 1
			// quadruples it; otherwise the given layers' masks are combined.
			if (layers == null || layers.length == 0) {
				mask = BELTAVIONavigationViewController.BaseLayer.maxHighestBit(BELTAVIONavigationViewController.BaseLayer.values())
						* ((long) Math.pow(2, this.ordinal() + 1));
			} else {
				mask = BELTAVIONavigationViewController.BaseLayer.combineMasks(layers);
			}
		}

		@Override
		public long getTimestamp() {
			return mask;
		}

		@Override
		public void setAnimating(boolean shouldAnimate) {
			this.shouldBeUsed = shouldAnimate;
		}

		@Override
		public boolean isAnimating() {
			return shouldBeUsed;
		}
	}
}
