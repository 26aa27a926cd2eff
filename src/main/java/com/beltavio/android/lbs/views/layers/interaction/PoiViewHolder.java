/*
 * Holds the views of one POI list row and fills them in a single bind call. bind sets the title,
 * image and background tint, picks one status line for dueText, then toggles each sub-view's
 * visibility from the passed flags through setViewVisible. Every field starts as null, with
 * position -1. bind reads most of these fields without null checks, so they must be assigned
 * before it runs. setDescription writes only when both the text and its view exist.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;

/** @brief Ein generischer Holder für Einträge und Buttons einer POI-Liste */
class PoiViewHolder {
	/** @brief Anzeigedaten aktualisieren */
	public void bind(boolean nameEntry, String name, String description, 
								String title, String category, 
								Bitmap bitmap, 
								boolean check, boolean isCategory, 
								boolean selected, boolean isSelected, 
								String customText, 
								Integer forerunDays, Integer dueDays, Integer daysColor, 
								boolean visible, boolean active, boolean isActive, boolean isFavorite,
								int bgColor, 
								boolean distance, int counter, boolean isSearchHit, boolean hasSalesBadge,
								boolean hasSalesPrice, boolean invisible) {
		titleText.setText(title);
		imageView.setImageBitmap(bitmap);
		Drawable background = container.getBackground();
		// With a bitmap, the background is multiplied by opaque white, which leaves it unchanged;
		// without one, it is tinted with bgColor.
		background.setColorFilter(bitmap != null ? 0xFFFFFFFF : bgColor, PorterDuff.Mode.MULTIPLY);
		// A null daysColor falls back to opaque black.
		if (daysColor != null)
			dueText.setTextColor(daysColor);
		else
			dueText.setTextColor(0xFF000000);
		// dueText takes the first available of customText, dueDays, forerunDays and a non-empty
		// category, else an empty string. For dueDays = -1 it reads as the due_since text, then ":
		// 1 " and the singular day word. For dueDays = 3 it reads as the due_in text, then ": 3 "
		// and the plural word.
		if (customText != null) {
			dueText.setText(customText);
		} else {
			if (dueDays != null) {
				String days = AppHelper.getStringRes(ResourceIds.daysn);
				// Only an absolute value of exactly 1 uses the singular, so 0 uses the plural; 0
				// also counts as due_in because the check below is >= 0.
				if (Math.abs(dueDays) == 1)
					days = AppHelper.getStringRes(ResourceIds.day);
				String due = AppHelper.getStringRes(dueDays >= 0 ? ResourceIds.due_in : ResourceIds.due_since);
				dueText.setText(due + ": " + Math.abs(dueDays) + " " + days);
			} else {
				if (forerunDays != null) {
					dueText.setText(AppHelper.getStringRes(ResourceIds.forerun) + ": " + forerunDays + " " + AppHelper.getStringRes(ResourceIds.days));
				} else {
					if (category != null && !category.isEmpty()) {
						dueText.setText(category);							
					} else {
						dueText.setText("");								
					}
				}
			}
		}
		// Beschreibung 
		if (secondaryText != null)
			secondaryText.setText(description);
		// When check is false, nameText keeps its old text, but it is hidden just below.
		if (check)
			nameText.setText(name);

		setViewVisible(nameText, check);
		// This must come after the text choice above, because dueText is hidden exactly when the
		// chosen text is empty.
		setViewVisible(dueText, !dueText.getText().equals(""));
		setViewVisible(headerView, check);
		setViewVisible(cellView, isCategory || isSelected);
		setViewVisible(extraView, selected);
		setViewVisible(dueContainer, check && !invisible);
		// The counter is always written but shown only when it is positive.
		countText.setText("" + counter);
		setViewVisible(countText, counter > 0);
		// Distance, rating, price and badge views appear only on rows that are neither a category
		// nor selected.
		setViewVisible(this.distanceView, !isCategory && !isSelected && distance);
		setViewVisible(this.ratingView, !isCategory && !isSelected && isSearchHit);
		setViewVisible(this.priceView, !isCategory && !isSelected && hasSalesPrice);
		setViewVisible(this.badgeView, !isCategory && !isSelected && hasSalesBadge);
		setViewVisible(this.pinIcon, visible);
		if (this.checkToggle != null)
			this.checkToggle.setChecked(active);
		setViewVisible(this.favoriteIcon, active);
		if (this.favoriteToggle != null)
			this.favoriteToggle.setChecked(isFavorite);
		setViewVisible(this.selectedIcon, isActive);
		// infoView is optional, so it is null-checked before setViewVisible dereferences it.
		if (this.infoView != null)
			setViewVisible(infoView, !isCategory && !isSelected);
	}

	/** @brief Beschreibung setzen */
	public void setDescription(String description) {
		if (description == null || this.descriptionText == null)
			return;
		this.descriptionText.setText(description);
	}

	/** @brief View ausblenden/einblenden */
	public void setViewVisible(View view, boolean vis) {
		// view must not be null. setVisibility is called only when the state actually changes, and
		// hiding uses GONE, so the view gives up its layout space.
		if(!vis && view.getVisibility()!=View.GONE)
			view.setVisibility(View.GONE); //ausblenden
		else if(vis && view.getVisibility()!=View.VISIBLE)
			view.setVisibility(View.VISIBLE); //einblenden
	}

	protected int position;
	protected View itemView;
	protected TextView secondaryText;
	protected TextView descriptionText;
	protected TextView titleText;
	protected ImageView favoriteIcon;
	protected ImageView selectedIcon;
	protected ImageView pinIcon;
	protected TextView dueText;
	protected ImageView imageView;
	protected TextView nameText;
	protected RelativeLayout container;
	protected PoiCheckClickListener checkListener;
	protected PoiItemClickListener itemListener;
	protected PoiButtonCheckList checkList;
	protected PoiButtonBarBase buttonBar;
	//buttons
	protected View infoView;
	protected ToggleButton favoriteToggle;
	protected ToggleButton checkToggle;
	protected View headerView;
	protected View footerView;
	protected View dueContainer;
	protected TextView countText;
	protected View distanceView;
	protected View ratingView;
	protected View priceView;
	protected View badgeView;
	protected View cellView;
	protected View extraView;
	protected PoiButtonClickListener buttonListener;
	
	PoiViewHolder() {
		// -1 marks a holder that is not yet bound to a row.
		this.position = -1;
		this.itemView = null;
		this.secondaryText = null;
		this.descriptionText = null;
		this.titleText = null;
		this.favoriteIcon = null;
		this.selectedIcon = null;
		this.pinIcon = null;
		this.dueText = null;
		this.imageView = null;
		this.nameText = null;
		this.container = null;
		this.checkListener = null;
		this.itemListener = null;
		this.checkList = null;
		this.buttonBar = null;
		this.infoView = null;
		this.favoriteToggle = null;
		this.checkToggle = null;
		this.headerView = null;
		this.footerView = null;
		this.dueContainer = null;
		this.countText = null;
		this.distanceView = null;
		this.ratingView = null;
		this.priceView = null;
		this.badgeView = null;
		this.cellView = null;
		this.extraView = null;
		this.buttonListener = null;
	}
}
