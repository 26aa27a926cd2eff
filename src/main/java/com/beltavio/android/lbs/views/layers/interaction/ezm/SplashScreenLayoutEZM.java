/*
 * Splash screen variant that passes its own layout to LbsSplashScreenLayout and makes itself
 * clickable.
 */
package com.beltavio.android.lbs.views.layers.interaction.ezm;

import android.content.Context;
import android.util.AttributeSet;

import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.views.layers.interaction.LbsSplashScreenLayout;

public class SplashScreenLayoutEZM extends LbsSplashScreenLayout implements Layer {

	/** Konstruktor */
	public SplashScreenLayoutEZM(Context context, AttributeSet attrs) {
		super(context, attrs, Layouts.splash_screen_layout_ezm);
		// A clickable view consumes the touches it receives, so taps on the splash screen do not
		// fall through to the views beneath it.
		this.setClickable(true);
	}
}
