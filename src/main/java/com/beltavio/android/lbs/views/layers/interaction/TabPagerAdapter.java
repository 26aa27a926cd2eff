/*
 * Supplies the tab pages of a ViewPager from a fixed list of views given at construction. Each
 * page's view is its own key, so instantiateItem adds it to the container, destroyItem removes it
 * and isViewFromObject compares by identity. A config flag decides once whether the tab titles
 * show text labels or icons; they never show both.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.utils.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter for swiping horizontally between the tabs in the
 * {@link InfoScreenLayout}.
 */
class TabPagerAdapter extends PagerAdapter {

	/**
	 * The three lists are read by the same position, so titles or icons, whichever is used, need
	 * an entry for every view.
	 */
	public TabPagerAdapter(List<View> views, List<String> titles, List<Drawable> icons) {
		this.views.addAll(views);
		this.titles.addAll(titles);
		this.icons.addAll(icons);
		// Icon edge length is 30 dp, converted to pixels once.
		this.iconSize = AppHelper.dpToPx(30);
		// Explicit text labels stand in for the icons: a title with both leaves the neighbour tabs'
		// titles no room beside the current one.
		final boolean useLabels = ConfigRegistry.getConfig("General").getBoolean("use_excplicit_tab_labels", true);
		this.showIcons = !useLabels;
		this.useLabels = useLabels;
	}

	/**
	 * Instance initializers run before the constructor body, so these lists already exist when the
	 * constructor adds to them.
	 */
	private List<View> views = new ArrayList<View>();
	private List<String> titles = new ArrayList<String>();
	private List<Drawable> icons = new ArrayList<Drawable>();
	final int iconSize;
	private final boolean showIcons;
	private final boolean useLabels;

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Each title starts with a space. With labels, title "Map" becomes " Map"; with icons, the
		// bare space is covered by the icon span.
		String titlePostfix = useLabels ? titles.get(position) : "";
		SpannableStringBuilder messageBuilder = new SpannableStringBuilder(" " + titlePostfix);
		if (showIcons) {
			Drawable icon = icons.get(position);
			// An ImageSpan draws its drawable at its bounds, so the icon is sized here on every
			// title request.
			icon.setBounds(0, 0, iconSize, iconSize);
			ImageSpan span = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
			messageBuilder.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return messageBuilder;
	}
}
