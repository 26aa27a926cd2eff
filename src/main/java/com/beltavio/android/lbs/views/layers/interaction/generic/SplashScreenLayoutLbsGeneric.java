/*
 * Generic LBS splash screen: it hands the plain splash layout resource to LbsSplashScreenLayout,
 * then makes the view clickable, and adds no other behaviour of its own.
 */
package com.beltavio.android.lbs.views.layers.interaction.generic;

import android.content.Context;
import android.util.AttributeSet;

import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.views.layers.interaction.LbsSplashScreenLayout;
import com.beltavio.android.resources.Layout;

/**
 * Splash screen of the generic LBS app, on the plain splash layout.
 */
public class SplashScreenLayoutLbsGeneric extends LbsSplashScreenLayout implements Layer {

	/**
	 * The (Context, AttributeSet) signature is the one Android uses when it inflates a view from
	 * XML.
	 */
	public SplashScreenLayoutLbsGeneric(Context context, AttributeSet attrs) {
		super(context, attrs, Layout.splash_screen_layout);
		// Clickable so touches on the splash are taken here and do not pass to views below.
		this.setClickable(true);
	}
}
