/*
 * Activity for the generic about screen that only chooses its layout. onCreate hands the saved
 * state and the about layout id to AboutActivity.setupLayout.
 */
package com.beltavio.android.lbs.views.layers.interaction.generic;

import android.os.Bundle;

import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.views.layers.interaction.AboutActivity;

/**
 * About screen of the generic LBS app; AboutActivity fills it with the generic about text.
 */
public class AboutLbsGenericActivity extends AboutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The about layout is shared with the EZM variant; the base setup replaces super.onCreate.
		super.setupLayout(savedInstanceState, Layouts.about_ezm_screen_layout);
	}
}
