/*
 * Drives a POI gallery in which taps and swipes move to the next or previous POI, into a category
 * or back out of it. The constructor starts a daemon WaitForDatabaseTask thread, and initViews
 * later collects three child layers, wires touch and click listeners with their gesture detectors
 * and loads four slide animations. The navigation methods ask the activity to move: on success
 * they play a slide animation, and otherwise they show the edge view for that direction. drawLayer
 * forwards to the child layers first, then updates indicators and frames only when the current POI
 * or current list changed.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.ixdavan.bauinf.db.screen.ElementAction;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.AnimationResources;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.ArrayList;
import java.util.List;

public class PoiGallery extends LinearLayout implements Layer {

	private static String tag = PoiGallery.class.getSimpleName();

	LbsActivity activity = null;

	private boolean visible = true;

	private TextView productName = null;

	private View edgeTop = null;

	private View edgeBottom = null;

	private View edgeLeft = null;

	private View edgeRight = null;

	private View subCategoryIndicator = null;

	private View goToScreenFrame = null;
	private View goToWebFrame = null;
	private View showPoiDetailsFrame = null;
	private View cornerEffect = null;

	private View superCategoryIndicator = null;

	private View poiDetailRow = null;
	private View poiDetail = null;
	private View buttonBarFrame = null;

	private Animation pushLeftIn = null;
	private Animation pushRightIn = null;
	private Animation pushTopIn = null;
	private Animation pushBottomIn = null;

	private View goToNextIndicator = null;
	private View nextPoiButton = null;
	private View goToPreviousIndicator = null;
	private View previousPoiButton = null;

	/**
	 * Not read or written by any code in this class.
	 */
	private Integer pendingValue = null;

	private ObjectOfInterest lastPoi = null;

	private ObjectOfInterest lastCategoryPoi = null;

	/**
	 * Child layers drawn by drawLayer in the order initViews adds them: details, my-list control,
	 * then button bar. The list is empty until initViews runs.
	 */
	private List<Layer> layers = new ArrayList<Layer>();

	public PoiGallery(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		activity = (LbsActivity) context;
		// the layout is inflated once the backend has started
		final Thread initThread = new Thread(new WaitForDatabaseTask(this));
		initThread.setDaemon(true);
		initThread.start();
	}

	/**
	 * The fields used by drawLayer and the navigation methods are set here, so those methods
	 * expect this to have run first.
	 */
	final void initViews() {
		layers.add((Layer) findViewById(ViewIds.poiDetails));
		layers.add((Layer) findViewById(ViewIds.addToMyList));
		layers.add((Layer) findViewById(ViewIds.poiButtonBarBase));
		buttonBarFrame = findViewById(ViewIds.poiButtonBarFrame);

		edgeTop = findViewById(ViewIds.visualEdgeTop);
		edgeBottom = findViewById(ViewIds.visualEdgeBottom);
		edgeLeft = findViewById(ViewIds.visualEdgeLeft);
		edgeRight = findViewById(ViewIds.visualEdgeRight);
		cornerEffect = findViewById(ViewIds.corner_effect);

		subCategoryIndicator = findViewById(ViewIds.subCategoryIndicator);

		superCategoryIndicator = findViewById(ViewIds.superCategoryIndicator);

		goToScreenFrame = findViewById(ViewIds.goToScreenFrame);
		goToWebFrame = findViewById(ViewIds.goToWebFrame);

		showPoiDetailsFrame = findViewById(ViewIds.showPoiDetailsFrame);
		showPoiDetailsFrame.setOnClickListener(new ShowPoiDetailsListener(this));

		pushLeftIn = AnimationUtils.loadAnimation(getContext(), AnimationResources.push_left_in);
		pushRightIn = AnimationUtils.loadAnimation(getContext(), AnimationResources.push_right_in);
		pushTopIn = AnimationUtils.loadAnimation(getContext(), AnimationResources.push_top_in);
		pushBottomIn = AnimationUtils.loadAnimation(getContext(), AnimationResources.push_bottom_in);

		poiDetailRow = findViewById(ViewIds.poiDetailRow);
		poiDetail = findViewById(ViewIds.poiDetail);

		// Each detector wraps a different listener and is handed to a touch listener, which can
		// feed it the raw touch events of its view.
		final GestureDetector detectorUp = new GestureDetector(new PoiGalleryFourWayGestureListener(this));

		final View goIntoCategory = findViewById(ViewIds.poiGoIntoCategory);
		goIntoCategory.setClickable(true);
		goIntoCategory.setOnTouchListener(new GoIntoCategoryTouchListener(this, detectorUp));

		final View goIntoCategoryFrame = findViewById(ViewIds.goIntoCategoryFrame);
		goIntoCategoryFrame.setClickable(true);
		goIntoCategoryFrame.setOnClickListener(new GoIntoCategoryClickListener(this));

		productName = (TextView) findViewById(ViewIds.productName);
		goToNextIndicator = findViewById(ViewIds.goToNextIndicator);

		final GestureDetector detectorTopBranch = new GestureDetector(new PoiGalleryTapListener(this));
		nextPoiButton = findViewById(ViewIds.nextPoiBtn);
		nextPoiButton.setOnTouchListener(new NextPoiTouchListener(this, detectorTopBranch));

		goToPreviousIndicator = findViewById(ViewIds.goToPreviousIndicator);

		final GestureDetector detectorRight = new GestureDetector(new PoiGalleryGestureListener(this));
		previousPoiButton = findViewById(ViewIds.previousPoiBtn);
		previousPoiButton.setOnTouchListener(new PreviousPoiTouchListener(this, detectorRight));
	}

	/**
	 * Returns true only when the current POI is a multi-element POI and was opened. Otherwise the
	 * bottom edge is shown and nothing changes.
	 */
	final boolean goIntoCategory() {
		boolean navigated = false;
		if (!activity.isMultiElementPoi(activity.getCurrentPoi())) {
			AppHelper.showViewDelayed(edgeBottom);
		} else {
			activity.openCurrentPoi();
			poiDetailRow.startAnimation(pushTopIn);
			navigated = true;
		}
		return navigated;
	}

	/**
	 * If the activity's showNextPoi returns false, the left edge is shown; otherwise the detail
	 * view plays the right-in animation.
	 */
	final void goToPreviousPoi() {
		if (!activity.showNextPoi()) {
			AppHelper.showViewDelayed(edgeLeft);
		} else {
			poiDetail.startAnimation(pushRightIn);
		}
	}

	/**
	 * If the activity's showPreviousPoi returns false, the right edge is shown; otherwise the
	 * detail view plays the left-in animation.
	 */
	final void goToNextPoi() {
		if (!activity.showPreviousPoi()) {
			AppHelper.showViewDelayed(edgeRight);
		} else {
			poiDetail.startAnimation(pushLeftIn);
		}
	}

	/**
	 * If the activity cannot show the parent list, the top edge is shown; otherwise the whole
	 * detail row plays the bottom-in animation.
	 */
	final void goBackOutOfCategory() {
		if (!activity.showParentList()) {
			AppHelper.showViewDelayed(edgeTop);
		} else {
			poiDetailRow.startAnimation(pushBottomIn);
		}
	}

	/**
	 * The leftward distance must exceed sensitivity and the speed, of either sign, must exceed
	 * sensitivityVelocity. For example, x from 300 to 100 with sensitivity 120 and velocity -800
	 * over 200 gives true, and the same input gives false for isSwipeRight.
	 */
	final boolean isSwipeLeft(final float event1x, final float event2x, final float velocityX, final int sensitivity, final int sensitivityVelocity) {
		return event1x - event2x > sensitivity && Math.abs(velocityX) > sensitivityVelocity;
	}

	final boolean isSwipeRight(final float event1x, final float event2x, final float velocityX, final int sensitivity, final int sensitivityVelocity) {
		return event2x - event1x > sensitivity && Math.abs(velocityX) > sensitivityVelocity;
	}

	/**
	 * Uses the same test as isSwipeLeft.
	 */
	final boolean isFlingLeft(final float event1x, final float event2x, final float velocityX, final int sensitivity, final int sensitivityVelocity) {
		return event1x - event2x > sensitivity && Math.abs(velocityX) > sensitivityVelocity;
	}

	/**
	 * Uses the same test as isSwipeRight.
	 */
	final boolean isFlingRight(final float event1x, final float event2x, final float velocityX, final int sensitivity, final int sensitivityVelocity) {
		return event2x - event1x > sensitivity && Math.abs(velocityX) > sensitivityVelocity;
	}

	@Override
	public void drawLayer(final Canvas canvas) {
		// Child layers are refreshed on every pass, even when the indicator update below is
		// skipped.
		for (final Layer layer : layers) {
			layer.drawLayer(canvas);
		}
		final ObjectOfInterest poi = activity.getCurrentPoi();
		final ObjectOfInterest categoryPoi = activity.getCurrentList();
		final boolean isTopLevelPoi = activity.isMultiElementPoi(poi);
		// getCurrentList is dereferenced here, so it must not return null. A change of list alone
		// is enough to refresh the indicators, even when the POI is the same.
		if (lastPoi == null || !lastPoi.equals(poi) || !(categoryPoi.equals(lastCategoryPoi))) {
			if (poi != null) {
				final ElementAction action = poi.getShortClickAction();
				final boolean actionPerformable = activity.hasCustomAction(action);
				final boolean openUrlAction = activity.isUrlAction(action);
				final boolean callAction = poi.isCallAction();
				final boolean mailAction = poi.isMailAction();
				// This is true only when the POI has no action, no call and no mail action.
				final boolean noAction = !actionPerformable && !callAction && !mailAction;
				// The screen frame is shown when there is an action and no URL.
				setViewVisible(goToScreenFrame, !noAction && !openUrlAction);
				setViewVisible(goToWebFrame, openUrlAction);
				// The corner effect marks a top-level POI that the activity reports as not
				// navigable.
				setViewVisible(cornerEffect, isTopLevelPoi && !activity.isNavigable(poi));
				AppHelper.setViewVisibleOnUi(subCategoryIndicator, isTopLevelPoi);
				AppHelper.setViewVisibleOnUi(superCategoryIndicator, activity.canGoUp(poi));
				// The previous controls follow hasNextPoi and the next controls follow
				// hasPreviousPoi, matching the activity calls used in goToPreviousPoi and
				// goToNextPoi.
				setViewVisible(previousPoiButton, activity.hasNextPoi());
				setViewVisible(nextPoiButton, activity.hasPreviousPoi());
				setViewVisible(goToPreviousIndicator, activity.hasNextPoi());
				setViewVisible(goToNextIndicator, activity.hasPreviousPoi());
				// The button bar is hidden under the same rule PoiButtonCheckList uses: a custom
				// action, a call or a mail action.
				buttonBarFrame.setVisibility(actionPerformable || callAction || mailAction ? GONE : VISIBLE);
			} else {
				setViewVisible(goToScreenFrame, false);
				setViewVisible(goToWebFrame, false);
				setViewVisible(cornerEffect, false);
				AppHelper.setViewVisibleOnUi(subCategoryIndicator, false);
				AppHelper.setViewVisibleOnUi(superCategoryIndicator, false);
				setViewVisible(previousPoiButton, false);
				setViewVisible(nextPoiButton, false);
				setViewVisible(goToPreviousIndicator, false);
				setViewVisible(goToNextIndicator, false);

				buttonBarFrame.setVisibility(GONE);
			}
			// Cached only after the views were set, so an unchanged POI and list skip this block
			// on later passes.
			lastPoi = poi;
			lastCategoryPoi = categoryPoi;
		}
	}

	@Override
	public boolean setVisible(final boolean visible) {
		return this.visible = visible;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Same rule as in PoiDetails: visibility is set only when it differs, and false maps to GONE.
	 */
	public void setViewVisible(final View showPoiMapFrame, final boolean visible) {
		if (!visible && showPoiMapFrame.getVisibility() != View.GONE) {
			showPoiMapFrame.setVisibility(View.GONE);
		} else if (visible && showPoiMapFrame.getVisibility() != View.VISIBLE) {
			showPoiMapFrame.setVisibility(View.VISIBLE);
		}
	}

}
