package com.beltavio.android.tracks.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController$BaseLayer;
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
		// These layout parameters are built but never applied to any view.
		LinearLayout.LayoutParams paramsFill = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		RelativeLayout.LayoutParams paramsLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		if (!isInsideEditMode) {
			layers = new Animatable[] { BELTAVIONavigationViewController$BaseLayer.IMAGE_LAYER,
					BELTAVIONavigationViewController$BaseLayer.PLAN_LAYER,
					BELTAVIONavigationViewController$BaseLayer.ROUTING_LAYER,
					BELTAVIONavigationViewController$BaseLayer.POSITION_LAYER,
					BELTAVIONavigationViewController$BaseLayer.MAP_BUTTONS_LAYER,
					BELTAVIONavigationViewController$BaseLayer.QUIT_APP_BUTTON_LAYER,
					BELTAVIONavigationViewController$BaseLayer.MANAGE_DATA_CONTEXT_BUTTON_LAYER,
					BELTAVIONavigationViewController$BaseLayer.ROTATION_LAYER,
					BELTAVIONavigationViewController$BaseLayer.MANAGE_DATA_CONTEXT_LAYER,
					BELTAVIONavigationViewController$BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER };
		}
		return layers;
	}

	public void showFullMapScreen() {
		// Pushes the full map layer group and then requests a redraw from any thread.
		pushLayerGroup(BELTAVIOTracksViewController$Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION);
		postInvalidate();
	}

}
