/*
 * Builds the main menu of the generic LBS app. The constructor sets the prompt text after the
 * superclass is built. getMenuItems registers four entries, each with a resource title, an icon
 * scaled from iconSize and defaultIconSize, and a Runnable that calls one method of the host
 * activity. The entries are added in the order start view, my position, about and quit, and the
 * method returns the inherited itemTitles list.
 */
package com.beltavio.android.lbs.views.layers.interaction.generic;

import android.content.Context;
import android.util.AttributeSet;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.views.layers.interaction.MainMenuBar;

import java.util.List;

/**
 * Main menu of the generic LBS app: start view, my position, about and quit, with the generic
 * texts and icons.
 */
public class MainMenuBarLbsGeneric extends MainMenuBar implements Layer {

	public MainMenuBarLbsGeneric(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Assigned after super(), so the superclass constructor runs before menuPrompt holds this
		// text.
		this.menuPrompt = AppHelper.getStringRes(ResourceIds.main_menu_prompt_lbs_generic);
	}

	@Override
	protected List<String> getMenuItems() {
		addItem(AppHelper.getStringRes(ResourceIds.show_start_view), null, AppHelper.getResourceBitmap(DrawableRes.home, iconSize, defaultIconSize), new Runnable() {
			public void run() {
				activity.showStartPoi();
			}
		});
		addItem(AppHelper.getStringRes(ResourceIds.main_menu_show_my_position), null, AppHelper.getResourceBitmap(DrawableRes.main_menu_my_position, iconSize, defaultIconSize), new Runnable() {
			public void run() {
				activity.centerOnCurrentPoint();
			}
		});
		addItem(AppHelper.getStringRes(ResourceIds.main_menu_about_lbs_generic), null, AppHelper.getResourceBitmap(DrawableRes.spot_app_icon, iconSize, defaultIconSize), new Runnable() {
			public void run() {
				activity.showPreferences();
			}
		});
		addItem(AppHelper.getStringRes(ResourceIds.main_menu_quit), null, AppHelper.getResourceBitmap(DrawableRes.main_menu_close_app, iconSize, defaultIconSize), new Runnable() {
			public void run() {
				activity.closeActivity();
			}
		});
		return itemTitles;
	}
}
