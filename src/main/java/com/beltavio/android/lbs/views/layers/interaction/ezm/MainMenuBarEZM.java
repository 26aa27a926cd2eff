/*
 * Main menu bar variant that swaps in its own prompt text, icon and button-frame colour, then
 * supplies six menu entries. Each entry goes through the inherited addItem with a title, an icon
 * bitmap loaded with iconSize and defaultIconSize, and a Runnable that calls activity when the
 * entry is chosen. getMenuItems returns the inherited itemTitles list.
 */
package com.beltavio.android.lbs.views.layers.interaction.ezm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.ColorRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.views.layers.interaction.MainMenuBar;

import java.util.List;

public class MainMenuBarEZM extends MainMenuBar implements Layer {

	public MainMenuBarEZM(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.menuPrompt = AppHelper.getStringRes(ResourceIds.main_menu_prompt_ezm);
		// These lookups assume the super constructor has already made mainMenuImageView and
		// mainMenuButtonFrame findable; a null result would fail on the calls that follow.
		ImageView iconView = (ImageView)findViewById(ViewIds.mainMenuImageView);
		iconView.setImageResource(DrawableRes.app_icon_ezm_white);
		findViewById(ViewIds.mainMenuButtonFrame).setBackgroundColor(AppHelper.getColorRes(ColorRes.map_buttons_background));
	}

	/** @brief Hauptmenü-ICONs und Texte konfigurieren */
	@Override
	protected List<String> getMenuItems() {
		// Entries are added in this order: start view, quick access, my position, find shop,
		// about, quit. The Runnables touch activity only when run, not when they are registered.
		addItem(AppHelper.getStringRes(ResourceIds.show_start_view), null, AppHelper.getResourceBitmap(DrawableRes.home, iconSize, defaultIconSize), new Runnable() {
			public void run() {
				activity.showStartPoi();
			}
		});
		addItem(AppHelper.getStringRes(ResourceIds.quick_access), null, AppHelper.getResourceBitmap(DrawableRes.menu_quick_icon, iconSize, defaultIconSize), new Runnable() {
			public void run() {
				// Overlays are reset before the filter menu is opened.
				activity.resetOverlays().setFilterMenuState(true);
			}
		});
		addItem(AppHelper.getStringRes(ResourceIds.main_menu_show_my_position), null, AppHelper.getResourceBitmap(DrawableRes.main_menu_my_position, iconSize, defaultIconSize), new Runnable() {
			public void run() {
				activity.centerOnCurrentPoint();
			}
		});
		addItem(AppHelper.getStringRes(ResourceIds.main_menu_find_shop), null, AppHelper.getResourceBitmap(DrawableRes.main_menu_google_maps, iconSize, defaultIconSize), new Runnable() {
			public void run() {
				// Opens the item selected at the moment of the tap.
				activity.openCurrentPoi();
			}
		});
		// This entry reuses the same app icon that the constructor sets on mainMenuImageView.
		addItem(AppHelper.getStringRes(ResourceIds.main_menu_about_ezm), null, AppHelper.getResourceBitmap(DrawableRes.app_icon_ezm_white, iconSize, defaultIconSize), new Runnable() {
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
