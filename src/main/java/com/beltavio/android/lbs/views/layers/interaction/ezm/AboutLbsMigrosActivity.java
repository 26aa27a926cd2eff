/*
 * About screen variant whose onCreate only hands the about_ezm_screen_layout resource to the
 * inherited setupLayout.
 */
package com.beltavio.android.lbs.views.layers.interaction.ezm;

import android.os.Bundle;

import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.views.layers.interaction.AboutActivity;

public class AboutLbsMigrosActivity extends AboutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupLayout(savedInstanceState, Layouts.about_ezm_screen_layout);
	}
}
