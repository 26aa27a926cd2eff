/*
 * Hosts a sliding-up panel that moves between collapsed, anchored and expanded positions, with a
 * poi gallery frame and a full text view inside it and a category bar above, and draws them as one
 * layer. Three allowed-mode flags set through setAllowedViewModes gate most panel moves. Handle
 * taps, flings on the handles and the panel library's state callbacks all lead into
 * applyPanelState or changePanelState, which move the library panel and then call adjustPanelView.
 * adjustPanelView cross-fades the gallery frame and full text with two shared alpha animations,
 * sets handle and headline visibility, records currentPanelState and recolors the category bar.
 * Layout ratios become known only after two drawLayer passes on a measured layout, and until then
 * adjustPanelView merely requests a redraw.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.ViewTransformationController;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.ColorRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;
import java.util.List;

/**
 * The sliding panel layout wraps both, the full text content view and
 * poi gallery view.
 * 
 */
public class SlidingMapTextScreenLayout extends LinearLayout implements Layer {

	private static final float SNAP_THRESHOLD = 0.01f;
	
	static final String TAG = SlidingMapTextScreenLayout.class.getSimpleName();
	private static final int POST_DELAY_MS = 5; // delay in ms before panel changes are applied
	
	/**
	 * The hosting activity, taken from the constructor's context; it supplies the navigation view
	 * whose visible height and color this panel adjusts.
	 */
	private LbsActivity activity = null;
	private boolean enabled = true;
	/**
	 * Last state that adjustPanelView saw while that state was allowed; the state callbacks post a
	 * return to it when the panel settles in a disallowed state.
	 */
	SlidingUpPanelLayout.PanelState currentPanelState = null;
	/**
	 * Set while the gallery frame is faded or fading out so the full text shows; adjustPanelView
	 * uses it to avoid starting the same fade twice and to know when to fade back.
	 */
	boolean fullTextAnimating = false;
	/**
	 * Not set anywhere in this class, but every read of it blocks state changes while true and
	 * forces the fade-back branch in adjustPanelView.
	 */
	boolean locked = false;
	/**
	 * Decided on each ACTION_DOWN and kept for the rest of that gesture, so all its events go the
	 * same way.
	 */
	private boolean touchOnMapPart = false;
			
	FullTextScreenLayout fullTextLayout = null;
	PoiGallery poiGallery = null;
	View poiGalleryFrame = null;
	View fullTextHeadline = null;
	private View sliderHandleUp = null;
	private View sliderHandleDown = null;
	
	SlidingUpPanelLayout slidingLayout = null;
	/**
	 * Panel lock flag: while set, sliding stays disabled after a state change.
	 */
	boolean panelLocked = false;
	/**
	 * Allowed view modes: this flag governs EXPANDED, the next one ANCHORED and the third
	 * COLLAPSED, as isPanelStateAllowed maps them.
	 */
	private boolean fullMapAllowed = true;
	private boolean splitMapAllowed = true;
	private boolean fullListAllowed = true;
	/**
	 * Extra layers drawn first in drawLayer; initViews adds the category bar here.
	 */
	private List<Layer> layers = new ArrayList<Layer>();
	/**
	 * firstLayout and initialized together step drawLayer through its two initialization passes.
	 */
	private boolean firstLayout = true;
	private boolean initialized = false;
	/**
	 * Anchor point as a fraction of the sliding layout height, from the gallery frame height; e.g.
	 * 400 px of 1000 px gives 0.4.
	 */
	private float anchorRatio = 0.0f;
	private int slidingLayoutHeight = 0;
	private float poiGalleryFrameHeight = 0;
	
	/**
	 * Counts onPanelSlide calls since the panel last settled; drawLayer redraws the gallery and
	 * full text only while it is zero.
	 */
	int panelSlideCount = 0;
	
	private CategoryBar categoryBar = null;
	private View categoryBarBackground = null;
	/**
	 * Default category bar background color.
	 */
	private int defaultBackgroundColor = Color.WHITE;
	
	/**
	 * Both default colors are read once from the category bar's views in updateCategoryBarColors
	 * and restored whenever the custom coloring does not apply.
	 */
	private int defaultTextColor = Color.WHITE;
	
	/**
	 * Half of the handle height as a fraction of the layout height; e.g. a 100 px handle in 1000
	 * px gives 0.05.
	 */
	private float handleRatio = 0.0f;
	/**
	 * Two fades shared by every cross-fade; their listeners, not the callers, do the final
	 * visibility and z-order swap.
	 */
	private Animation fullTextFadeOut = null;
	private Animation poiGalleryFadeOut = null;


	
	/**
	 * The context must be an LbsActivity, because it is cast to one below.
	 */
	public SlidingMapTextScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.activity = (LbsActivity) context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated layout becomes the only direct child; all view lookups in initViews search
		// inside it.
		View child = inflater.inflate(Layouts.sliding_map_text_layout, null);	
		addView(child);
		
		initViews(context, attrs);
		
		// Drawing is done through drawLayer rather than through this view's own onDraw.
		setWillNotDraw(true);
	}

	/**
	 * Looks up the child views, wires the handle click and fling handling, builds the two fades
	 * and registers the panel library's slide listener; runs once from the constructor.
	 */
	private void initViews(Context context, AttributeSet attrs) {

		fullTextLayout = (FullTextScreenLayout) findViewById(ViewIds.fullTextLayout);
		poiGallery = (PoiGallery) findViewById(ViewIds.poiGallery);
		poiGalleryFrame = findViewById(ViewIds.poiGalleryFrame);

		sliderHandleUp = findViewById(ViewIds.sliderHandleUp);
		sliderHandleUp.setClickable(true);
		// A plain tap on a handle cycles the view mode, never locking it.
		sliderHandleUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleViewMode(false);
			}
		});

		// ACTION_DOWN is consumed so the following events arrive at all; on ACTION_UP a click is
		// performed only when the gesture detector did not report a fling, so a swipe does not
		// also toggle. gestureDetector is a field initializer, so it already exists when this
		// listener is built.
		sliderHandleUp.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					gestureDetector.onTouchEvent(event);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!gestureDetector.onTouchEvent(event)) {
						v.performClick();
					}
					return true;
				} else {
					return gestureDetector.onTouchEvent(event);
				}
			}
		});

		sliderHandleDown = findViewById(ViewIds.sliderHandleDown);
		sliderHandleDown.setClickable(true);
		sliderHandleDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleViewMode(false);
			}
		});

		// Same tap-or-fling handling as the upper handle.
		sliderHandleDown.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					gestureDetector.onTouchEvent(event);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!gestureDetector.onTouchEvent(event)) {
						v.performClick();
					}
					return true;
				} else {
					return gestureDetector.onTouchEvent(event);
				}
			}
		});

		fullTextHeadline = findViewById(ViewIds.fullTextLayoutHeadline);
		
		poiGalleryFadeOut = new AlphaAnimation(1.0f, 0.0f);
		poiGalleryFadeOut.setDuration(300);
		// At the end the gallery frame is both disabled and hidden; onPanelSlide and
		// onPanelExpanded read its enabled flag to know which view is in front.
		poiGalleryFadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG, "makePoiGalleryTransparentAnimation OnAnimationEnd");
				poiGalleryFrame.setEnabled(false);
				poiGalleryFrame.setVisibility(INVISIBLE);
				fullTextLayout.setAlpha(1.0f);
				fullTextLayout.bringToFront();
			}
		});

		fullTextFadeOut = new AlphaAnimation(1.0f, 0.0f);
		fullTextFadeOut.setDuration(300);
		fullTextFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Clearing the slide count at the start lets drawLayer redraw during the fade.
				panelSlideCount = 0;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG, "makeFullTextTransparentAnimation OnAnimationEnd");
				// The full text is kept at alpha 0 after its fade, rather than hidden. Its alpha
				// drives the redraw choice in drawLayer. The gallery frame, hidden by its own fade,
				// is shown again.
				fullTextLayout.setAlpha(0.0f);
				// Re-enabling marks the gallery frame as the front view again for onPanelSlide.
				poiGalleryFrame.setEnabled(true);
				poiGalleryFrame.setVisibility(VISIBLE);
				poiGalleryFrame.bringToFront();
			}
		});
		
		this.slidingLayout = (SlidingUpPanelLayout) findViewById(ViewIds.sliding_layout);
		this.slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
				if (newState == PanelState.EXPANDED) {
					onPanelExpanded(panel);
				} else if (newState == PanelState.COLLAPSED) {
					onPanelCollapsed(panel);
				} else if (newState == PanelState.ANCHORED) {
					onPanelAnchored(panel);
				} else if (newState == PanelState.HIDDEN) {
					onPanelHidden(panel);
				}
			}

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				Log.d(TAG, "onPanelSlide, offset " + slideOffset);

				float anchorPoint = slidingLayout.getAnchorPoint();
				// The switch point lies a third of the way between the anchor and full expansion
				// measured from the anchor; e.g. anchor 0.4 gives (0.4 + 1) / 3 ≈ 0.467.
				float thirdRatio = (anchorPoint + 1f)/3.0f;
				
				// Below the switch point with the gallery frame hidden, the gallery is brought
				// back when an anchor is allowed; setting fullTextAnimating first makes
				// adjustPanelView pick its fade-back branch.
				if (slideOffset < thirdRatio) {
					if (!poiGalleryFrame.isEnabled()) {
						if (isAnchored()) {
							fullTextAnimating = true;
							adjustPanelView(PanelState.ANCHORED);
						} else { // while expanding
							adjustPanelView(PanelState.EXPANDED);	
						}
					} 
				} else if (isExpanded() && slideOffset >= thirdRatio) {
					// Above the switch point and with expansion allowed, the gallery is faded out
					// once; the enabled check stops repeated fades on every slide step.
					if (poiGalleryFrame.isEnabled()) {
						adjustPanelView(PanelState.EXPANDED);
					}
				}
				
				// The headline stays hidden while the panel moves; the settle callbacks show it
				// again.
				if (fullTextHeadline.getVisibility() != View.INVISIBLE) {
					fullTextHeadline.setVisibility(View.INVISIBLE);
				}

				panelSlideCount += 1;
			}

			// When the expanded state is allowed it is shown and the gallery frame is marked
			// disabled; otherwise the panel is sent back to the last allowed state after a short
			// delay.
			private void onPanelExpanded(View panel) {
				Log.d(TAG, "onPanelExpanded");
				PanelState state = PanelState.EXPANDED;
				
				if (!locked) {
					if (isPanelStateAllowed(state)) {
						adjustPanelView(state);
						if (fullTextHeadline.getVisibility() != View.VISIBLE) {
							fullTextHeadline.setVisibility(View.VISIBLE);
						}
						// Touch sliding stays off while the panel is locked, so only the code can
						// move it.
						slidingLayout.setTouchEnabled(!panelLocked);
						
						poiGalleryFrame.setEnabled(false);
					} else {
						
						// Posting lets the library finish its own state change before the panel is
						// moved again.
						postDelayed(new Runnable() {					
							@Override
							public void run() {								
								applyPanelState(currentPanelState);
							}
						}, POST_DELAY_MS);
					}
				}
				// The slide count is cleared on every settle, allowed or not, so drawLayer redraws
				// again.
				panelSlideCount = 0;
			}

			private void onPanelCollapsed(View panel) {
				Log.d(TAG, "onPanelCollapsed");
				PanelState state = PanelState.COLLAPSED;
				
				if (!locked) {
					if (isPanelStateAllowed(state)) {
						adjustPanelView(state);
						// Collapsed and anchored states also update the navigation view's visible
						// height; expanded does not.
						updateVisibleContentRatio(state);
						slidingLayout.setTouchEnabled(!panelLocked);
					} else {
						postDelayed(new Runnable() {					
							@Override
							public void run() {
								applyPanelState(currentPanelState);
							}
						}, POST_DELAY_MS);
					}
				}
				panelSlideCount = 0;
			}

			private void onPanelAnchored(View panel) {
				Log.d(TAG, "onPanelAnchored");
				PanelState state = PanelState.ANCHORED;
				
				// A disallowed anchor is skipped in the direction of travel: coming from EXPANDED
				// it goes on to COLLAPSED if that is allowed, and coming from COLLAPSED it goes on
				// to EXPANDED if that is allowed; otherwise it returns to currentPanelState.
				if (!locked && !isPanelStateAllowed(state)) {
					postDelayed(new Runnable() {
						@Override
						public void run() {
							if (currentPanelState.equals(PanelState.EXPANDED) && isCollapsed()) {
								applyPanelState(PanelState.COLLAPSED);
							} else if (currentPanelState.equals(PanelState.COLLAPSED) && isExpanded()) {
								applyPanelState(PanelState.EXPANDED);
							} else {
								applyPanelState(currentPanelState);
							}
						}
					}, POST_DELAY_MS);
				} else {
					adjustPanelView(state);
					updateVisibleContentRatio(state);
					slidingLayout.setTouchEnabled(!panelLocked);
										
					// An anchored panel marks the gallery frame as the front view.
					poiGalleryFrame.setEnabled(true);
				}
				
				panelSlideCount = 0;
				
			}

			private void onPanelHidden(View panel) {
				Log.i(TAG, "onPanelHidden");
			}
		});
		
		// The category bar is drawn as a sub-layer of this one.
		this.categoryBar = (CategoryBar) findViewById(ViewIds.categoryBar);
		this.layers.add(this.categoryBar);
	}

	/**
	 * Returns false only for a null state; any other state counts as applied, even when the target
	 * is disallowed and nothing moves.
	 */
	boolean applyPanelState(PanelState preferredPanelState) {
		boolean result = true;
		
		if (preferredPanelState != null) {
			// With the locked flag clear, EXPANDED expands and COLLAPSED collapses, while HIDDEN
			// or other states do nothing.
			if (!locked && preferredPanelState.equals(PanelState.EXPANDED)) {
				setExpanded(true);
			} else if (!locked && !preferredPanelState.equals(PanelState.ANCHORED)) {
				if (!locked && preferredPanelState.equals(PanelState.COLLAPSED)) {
					setCollapsed(true);
				}
			} else {
				// Reached for ANCHORED or whenever the locked flag is set, so a locked panel is
				// anchored whatever state was asked for.
				setAnchored(true);
			}			
		} else {
			result = false;
		}
		
		return result;
	}

	/**
	 * Re-syncs the views with whatever state the library panel reports.
	 */
	private void refreshPanelState() {
		PanelState state = slidingLayout.getPanelState();		
		adjustPanelView(state);
	}

	/**
	 * Adjusts the panel view according to the current panel state.
	 * Hides or reveals the headline view.
	 * Shows or hides the slider handles.
	 * Makes full list and map view layer transparent/opaque according to panel layout state.
	 * 
	 * This function is typically invoked by the panelSlide event handlers.
	 */
	private void adjustPanelView(PanelState state) {
		// Before initialization finishes, only a redraw is requested, so drawLayer can complete
		// its setup first.
		Log.d(TAG, "adjustingPanelView for currentPanelState " + state);
		if (!initialized) {
			postInvalidate();
		} else {

			// Make the poi gallery frame view transparent or opaque
			if (!locked && !fullTextAnimating && state.equals(PanelState.EXPANDED)) {
				// make poi gallery view transparent
				fullTextAnimating = true;
				// Expanding fades the gallery frame out; its end listener brings the full text to
				// the front at full alpha.
				poiGalleryFrame.startAnimation(poiGalleryFadeOut);
			} else if (locked || (fullTextAnimating && (state.equals(PanelState.ANCHORED) || state.equals(PanelState.COLLAPSED)))) {
				// make poiGallery opaque and make fullText transparent
				fullTextAnimating = false;

				// Returning from the full text: when an anchor is allowed the full text fades out
				// and the gallery frame comes back; otherwise the gallery frame fade runs again.
				if (isAnchored()) {
					fullTextLayout.startAnimation(fullTextFadeOut);
				} else {
					poiGalleryFrame.startAnimation(poiGalleryFadeOut);
				}
			}

			// The headline shows only in the expanded state and otherwise gives up its layout
			// space.
			fullTextHeadline.setVisibility(state.equals(PanelState.EXPANDED) ? View.VISIBLE : View.GONE);

			// This local copy of panelLocked shadows the locked field for the rest of the method.
			boolean locked = panelLocked;
			// Each handle shows only when unlocked and when an allowed state exists in its
			// direction; e.g. expanded with nothing above hides the up handle.
			sliderHandleUp.setVisibility(!locked && nextPanelStateUp(state) != null ? View.VISIBLE : View.GONE);
			sliderHandleDown.setVisibility(!locked && nextPanelStateDown(state) != null ? View.VISIBLE : View.GONE);

			// panelLocked is cleared around the allowed check and restored from the local copy, so
			// it ends unchanged.
			this.panelLocked = false;
			if (isPanelStateAllowed(state)) {
				this.currentPanelState = state;
			}
			this.panelLocked = locked;
			
			// Adjust colors for category bar when in anchored state,
			// otherwise use the defaults.
			updateCategoryBarColors(state);
		}
	}

	private void updateCategoryBarColors(PanelState state) {
		// The background view and default colors are looked up once, in the whole window's view
		// tree; a non-color background falls back to light gray.
		if (this.categoryBarBackground == null && this.categoryBar != null) {
			
			ViewGroup categoryBarContainer = (ViewGroup) this.categoryBar.getRootView();
			this.categoryBarBackground = categoryBarContainer.findViewById(ViewIds.categoryBarBackground);
			TextView menuEntryName = (TextView) categoryBarContainer.findViewById(ViewIds.menuEntryName);
			int lightGray = AppHelper.getColorRes(ColorRes.light_gray);
			
			Drawable background = this.categoryBarBackground.getBackground();
			this.defaultBackgroundColor = (background instanceof ColorDrawable) ?
				((ColorDrawable) background).getColor() : lightGray;
			this.defaultTextColor = menuEntryName.getCurrentTextColor();
		}
		
		// If the background view cannot be found yet, the whole adjustPanelView is retried after
		// 100 ms.
		if (this.categoryBarBackground == null) {
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					adjustPanelView(state);					
				}
			}, 100);

		} else {
			// Only a locked, collapsed panel takes the navigation view's background color, unless
			// the activity asks for defaults.
			if (! activity.useDefaultCategoryBarColors() && panelLocked && state.equals(PanelState.COLLAPSED)) {
				
				int color = activity.getNavigationView().getBackgroundColor();
	
				categoryBarBackground.setBackgroundColor(color);
				
				// If the new background equals the default text color, the text takes the default
				// background color so it stays readable; e.g. white on white becomes the old
				// background color on white.
				if (color == this.defaultTextColor) {
					this.categoryBar.setTextColor(this.defaultBackgroundColor);
				} else {
					this.categoryBar.setTextColor(this.defaultTextColor);
				}
				
			} else {
				categoryBarBackground.setBackgroundColor(this.defaultBackgroundColor);
				this.categoryBar.setTextColor(this.defaultTextColor);
			}
		}
	}
	
	/**
	 * Tells the navigation view how much of the display stays visible: collapsed keeps 1 -
	 * handleRatio, anchored 1 - minScale, and expanded leaves the value unchanged; e.g.
	 * handleRatio 0.05 gives 0.95.
	 */
	private void updateVisibleContentRatio(PanelState state) {
		if (!state.equals(PanelState.EXPANDED)) {
			double minRatio = handleRatio;
			
			if (state.equals(PanelState.ANCHORED)) {
				minRatio = ViewTransformationController.minScale;
			} 
			activity.getNavigationView().setVisibleContentHeightToDisplayHeightRatio(1.0 - minRatio);
		}
	}
	
	
	/**
	 * Sets the state the panel is in, as the panel runnables report it.
	 */
	void updatePanelState(PanelState state) {
		currentPanelState = state;
	}

	/**
	 * A panel state is allowed when its view mode is: expanded shows the full map, anchored the
	 * split map and collapsed the full list (as isFullMapShown, isListModeActive and
	 * isFullMapActive of LbsViewController read them).
	 */
	boolean isPanelStateAllowed(PanelState state) {
		// A null state is never allowed; HIDDEN and other states fall through to the default
		// branch and are not allowed either.
		if (state == null) {
			return false;
		}
		switch (state) {
			case EXPANDED: return fullMapAllowed;
			case ANCHORED: return splitMapAllowed;
			case COLLAPSED: return fullListAllowed;
			default: return false;
		}
	}

	/**
	 * The allowed state a swipe up leads to from the given state, or null.
	 */
	PanelState nextPanelStateUp(PanelState state) {
		// Starts after the given state and skips disallowed states; e.g. from COLLAPSED with the
		// split map disallowed it returns EXPANDED. A state absent from the order makes the loop
		// start at 0, which fails the i > 0 check, so the result is null.
		PanelState[] order = {PanelState.COLLAPSED, PanelState.ANCHORED, PanelState.EXPANDED};
		for (int i = indexOf(order, state) + 1; i > 0 && i < order.length; i++) {
			if (isPanelStateAllowed(order[i])) {
				return order[i];
			}
		}
		return null;
	}

	/**
	 * The allowed state a swipe down leads to from the given state, or null.
	 */
	PanelState nextPanelStateDown(PanelState state) {
		// Mirror of nextPanelStateUp over the reversed order; e.g. from EXPANDED with the anchor
		// disallowed it returns COLLAPSED, and from COLLAPSED it returns null.
		PanelState[] order = {PanelState.EXPANDED, PanelState.ANCHORED, PanelState.COLLAPSED};
		for (int i = indexOf(order, state) + 1; i > 0 && i < order.length; i++) {
			if (isPanelStateAllowed(order[i])) {
				return order[i];
			}
		}
		return null;
	}

	/**
	 * Compares by identity, which suits enum constants; returns -1 when the state is absent or
	 * null.
	 */
	private static int indexOf(PanelState[] order, PanelState state) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == state) {
				return i;
			}
		}
		return -1;
	}

	boolean isPanelExpanded() {
		return slidingLayout.getPanelState() == PanelState.EXPANDED;
	}

	boolean isPanelAnchored() {
		return slidingLayout.getPanelState() == PanelState.ANCHORED;
	}

	/**
	 * This cycles the panel from collapsed to anchored, from anchored to expanded and from
	 * expanded back to collapsed. If no mode matches, nothing happens.
	 */
	public void toggleViewMode(boolean lock) {
		// Cycle: a panel neither expanded nor anchored is anchored, an expanded panel is
		// collapsed, and an anchored panel is expanded.
		if (isSplitMapShown()) {			
			showFullMap(lock);			
		} else if (isFullMapShown()) {			
			showFullList(lock);
		} else if (isFullListShown()) {
			setExpanded(true);
		}
	}
	
	/**
	 * Two chained posts: the first anchors the panel, forced when lock is true; the second anchors
	 * again through applyPanelState without forcing. panelLocked is not changed here.
	 */
	public void showSplitMap(final boolean lock) {
		postDelayed(new Runnable() {

			@Override
			public void run() {
				changePanelState(true, lock);
				final PanelState state = PanelState.ANCHORED;
				postDelayed(new Runnable() {

					@Override
					public void run() {
						applyPanelState(state);
					}
				}, POST_DELAY_MS);
			}
		}, POST_DELAY_MS);
	}

	/**
	 * panelLocked is set at once and the collapse runs after the delay, forced by the same lock
	 * value.
	 */
	public void showFullList(final boolean lock) {
		panelLocked = lock;
		postDelayed(new Runnable() {
		
			
			@Override
			public void run() {
				changePanelState(false, lock);
			}
		}, POST_DELAY_MS);
	}

	/**
	 * Sets panelLocked at once and, after the delay, anchors the panel, forced by the same lock
	 * value.
	 */
	public void showFullMap(final boolean lock) {
		panelLocked = lock;
		
		postDelayed(new Runnable() {

			@Override
			public void run() {
				changePanelState(true, lock);
			}
		}, POST_DELAY_MS);
	}

	/**
	 * @return true if the panel is locked, else false.
	 */
	public boolean isPanelLocked() {
		return panelLocked;
	}

	/**
	 * True when the library panel is neither expanded nor anchored, e.g. collapsed, hidden or in
	 * between.
	 */
	public boolean isSplitMapShown() {
		return !isPanelExpanded() && !isPanelAnchored();
	}

	/**
	 * Changes the sliding panel to collapsed or anchored state.
	 */
	public void setCollapsed(boolean value) {
		// Passing true collapses and passing false anchors, both unforced.
		setAnchored(! value);
	}
	
	/**
	 * True exactly when the library panel is anchored.
	 */
	public boolean isFullListShown() {
		return isPanelAnchored();
	}

	/**
	 * Changes the sliding panel to anchored or collapsed state.
	 */
	public void setAnchored(boolean value) {
		// Unforced, so nothing moves while panelLocked is set.
		changePanelState(value, false);
	}
	
	public FullTextScreenLayout getFullTextLayout() {
		return this.fullTextLayout;
	}
	
	/**
	 * True exactly when the library panel is expanded.
	 */
	public boolean isFullMapShown() {
		return isPanelExpanded();
	}
	
	public void setExpanded(boolean value) {
		if (value) {
			// Expands only when the expanded state is allowed; ignores panelLocked and the locked
			// flag.
			if (isExpanded()) {
				slidingLayout.setPanelState(PanelState.EXPANDED);
				adjustPanelView(PanelState.EXPANDED);
				updateVisibleContentRatio(PanelState.EXPANDED);
				
				if (value) {
					// After expanding, the full text view syncs its selection.
					fullTextLayout.syncSelection();
				} 
			}
		} else {
			// setExpanded(false) anchors instead.
			setAnchored(true);
		}
		
	}
	
	public float getAnchorRatio() {
		// Reads the library's current anchor point, which drawLayer sets from the measured gallery
		// height.
		return slidingLayout.getAnchorPoint();
	}

	@Override
	public void drawLayer(Canvas canvas) {
		// Sub-layers such as the category bar are drawn before the panel contents.
		for (Layer layer : this.layers) {
			layer.drawLayer(canvas);
		}
		
		// Redraws the poi gallery and full text views while no slide is in progress.
		if (panelSlideCount == 0 &&
			(!isSplitMapShown() || !isPanelLocked())	
		) {
			
			// The gallery is redrawn when an anchor is allowed and the panel is anchored or the
			// full text is at least partly faded.
			if (isAnchored() &&
				(isFullListShown() || 
				 fullTextLayout.getAlpha() < 1.0f) 
				 ) {
				Log.d(TAG, "SlidingMapTextLayout: Redrawing poiGalleryView");
				this.poiGallery.drawLayer(canvas);
			}
			
			// The full text is redrawn when expansion is allowed and the panel is expanded or the
			// full text still has some alpha.
			if (isExpanded() &&
				(isFullMapShown() ||
				 fullTextLayout.getAlpha() > 0.0f)
				 ) {
				Log.d(TAG, "SlidingMapTextLayout: Redrawing fullTextView");
				fullTextLayout.drawLayer(canvas);
			}
		}
		
		// Initialization takes two drawLayer passes. The first reads measured heights and requests
		// a layout. The second applies the initial state once the new anchor point is laid out.
		// Both wait until the layout has been measured (it is drawn as a layer even while gone).
		if (!initialized && this.slidingLayout != null && slidingLayout.getMeasuredHeight() > 0) {		
			if (firstLayout) {
				View sliderHandle = findViewById(ViewIds.visibleDragView);
				int handleHeight = sliderHandle.getMeasuredHeight();					
				slidingLayout.setPanelHeight(handleHeight);
				slidingLayoutHeight = slidingLayout.getMeasuredHeight();
				// Worked example: a 100 px handle in a 1000 px layout gives handleRatio 0.05; a
				// 400 px gallery frame gives anchorRatio 0.4, minScale 0.425 and
				// defaultHeightRatio 0.95.
				handleRatio = (float) handleHeight / slidingLayoutHeight / 2;
				
				View poiGalleryFrame =  findViewById(ViewIds.poiGalleryFrame);
				poiGalleryFrameHeight = poiGalleryFrame.getMeasuredHeight();
				anchorRatio = poiGalleryFrameHeight / slidingLayoutHeight;
				slidingLayout.setAnchorPoint(anchorRatio);
				
				// These static values are shared through ViewTransformationController, so they
				// take effect wherever it reads them.
				ViewTransformationController.defaultHeightRatio = 1f - handleRatio;
				ViewTransformationController.minScale =
					anchorRatio + handleRatio/2;
				
				// The second pass needs this layout so the new panel height and anchor point are
				// applied before the state is set.
				slidingLayout.requestLayout();
				firstLayout = false;
			} else {
				// Set first, so adjustPanelView from refreshPanelState below does its full work
				// instead of only requesting a redraw.
				initialized = true;
				
				// Whatever state the library reports is set again, with any state besides ANCHORED
				// or EXPANDED becoming COLLAPSED.
				PanelState initialState = slidingLayout.getPanelState();
				if (initialState.equals(PanelState.ANCHORED)) {
					slidingLayout.setPanelState(PanelState.ANCHORED);
				} else if (initialState.equals(PanelState.EXPANDED)) {
					slidingLayout.setPanelState(PanelState.EXPANDED);
				} else {
					slidingLayout.setPanelState(PanelState.COLLAPSED);
				}
				
				this.slidingLayout.requestLayout();
				this.slidingLayout.postInvalidate();
				
				refreshPanelState();
				updateVisibleContentRatio(initialState);				
			}

			// fades out the poi gallery frame unless the panel is anchored
			if (!isAnchored()) {
				// Runs on each of the two passes, since it sits outside the first-pass and
				// second-pass branches.
				this.poiGalleryFrame.startAnimation(this.poiGalleryFadeOut);
			}
		}
	}

	@Override
	public boolean setVisible(boolean visible) {
		// Stores and returns the new value.
		return this.enabled = visible;
	}

	@Override
	public boolean isVisible() {
		return this.enabled;
	}

	/**
	 * The sliding layout takes every touch that its children leave, also on its transparent map
	 * part; a gesture that starts above the panel goes to that part's own views only (the category
	 * bar), and what they leave on to the map behind this layer.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Child 1 is the library's sliding panel; a touch above its top edge counts as one on
			// the map part.
			touchOnMapPart = event.getY() < slidingLayout.getChildAt(1).getTop();
		}
		// A map-part gesture goes straight to child 0 and skips this view's own dispatch.
		return touchOnMapPart ? slidingLayout.getChildAt(0).dispatchTouchEvent(event) : super.dispatchTouchEvent(event);
	}
	
	/**
	 * These three report whether a mode is allowed, not the panel's position.
	 */
	public boolean isCollapsed() {
		return isPanelStateAllowed(PanelState.COLLAPSED);
	}
	
	public boolean isAnchored() {
		return isPanelStateAllowed(PanelState.ANCHORED);
	}

	public boolean isExpanded() {
		return isPanelStateAllowed(PanelState.EXPANDED);
	}
	
	public void setAllowedViewModes(boolean allowFullMap,
			boolean allowSplitMap, boolean allowFullList) {

		fullMapAllowed = allowFullMap;
		splitMapAllowed = allowSplitMap;
		fullListAllowed = allowFullList;
		
		// Exactly one allowed mode forces that mode, and locks it unless it is the split map. A lock
		// left by an earlier single mode is cleared first. When none is allowed, the panel is hidden.
		boolean fullList = allowFullList && !allowSplitMap && !allowFullMap;
		// Each of these three is true only when its mode is the single allowed one.
		boolean splitMap = allowSplitMap && !allowFullMap && !allowFullList;
		boolean fullMap = allowFullMap && !allowSplitMap && !allowFullList;
				
		// Clearing the lock first lets the forced calls below set it again; split-map-only never
		// sets it.
		panelLocked = false;
		if (fullMap) {
			Log.d(TAG, "Allow FullMap only");
			showFullMap(true);
		} else if (fullList) {
			Log.d(TAG, "Allow FullList only");
			showFullList(true);
		}  else if (splitMap) { 
			Log.d(TAG, "Allow SplitMap only");
			showSplitMap(true);
		} else if (allowFullMap && allowSplitMap && !allowFullList) {
			Log.d(TAG, "Allow FullMap+SplitMap");
			// nothing to do
		} else if (allowFullMap && !allowSplitMap && allowFullList) {
			Log.d(TAG, "Allow FullMap+FullList");
			// nothing to do
		} else if (!allowFullMap && allowSplitMap && allowFullList) {
			Log.d(TAG, "Allow SplitMap+FullList");
			// nothing to do
		} else if (!allowFullMap && !allowSplitMap && !allowFullList) {
			Log.d(TAG, "Hide FullMap+SplitMap+FullList");
			// With nothing allowed the panel is hidden at once, without a delay.
			slidingLayout.setPanelState(PanelState.HIDDEN);
		} else { // Full Map and Split Map and Full List
			Log.d(TAG, "Allow FullMap+SplitMap+FullList");
			// nothing to do
		}
		
		// INVISIBLE keeps the views' layout space, so panel measurements stay the same.
		poiGallery.setVisibility(allowSplitMap ? View.VISIBLE : View.INVISIBLE);
		fullTextLayout.setVisibility(allowFullList ? View.VISIBLE : View.INVISIBLE);
		fullTextLayout.updateContent();
		
		postInvalidate();
	}

	/**
	 * Created as a field initializer, before the constructor body runs, so the handle listeners
	 * can use it; it reacts only to vertical flings.
	 */
	GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent firstMotionEvent, MotionEvent secondMotionEvent,
					float velocityX, float velocityY) {
				super.onFling(firstMotionEvent, secondMotionEvent, velocityX, velocityY);
	
				// Vertical flings use half of this distance: more than 50 px and more than 200
				// px/s qualify.
				final int SWIPE_MIN_DISTANCE = 100;
				final int SWIPE_THRESHOLD_VELOCITY = 200;
	
				boolean gestureHandled = false;
				
				PanelState currentState = slidingLayout.getPanelState();
				
				if (isSwipeLeft(firstMotionEvent.getX(), secondMotionEvent.getX(), velocityX, SWIPE_MIN_DISTANCE, SWIPE_THRESHOLD_VELOCITY)) {
					
				} else if (isSwipeRight(firstMotionEvent.getX(), secondMotionEvent.getX(), velocityX, SWIPE_MIN_DISTANCE, SWIPE_THRESHOLD_VELOCITY)) {
					
				}
				
				if (isSwipeUp(firstMotionEvent.getY(), secondMotionEvent.getY(), velocityY, SWIPE_MIN_DISTANCE/2, SWIPE_THRESHOLD_VELOCITY)) {
					// A swipe up moves to the next allowed state above the library's current
					// state, a swipe down to the next one below; returning true stops the handle
					// from also performing a click.
					applyExpandedState(currentState);
					gestureHandled = true;
				} else if (isSwipeDown(firstMotionEvent.getY(), secondMotionEvent.getY(), velocityY, SWIPE_MIN_DISTANCE/2, SWIPE_THRESHOLD_VELOCITY)) {
					applyAnchoredState(currentState);
					gestureHandled = true;
				}
				
				return gestureHandled;
			}
	
			private boolean isSwipeLeft(float startX, float endX, float velocityX, float minDistX, float minVelocityX) {
				return (startX - endX > minDistX && Math.abs(velocityX) > minVelocityX);
			}
	
			private boolean isSwipeRight(float startX, float endX, float velocityX, float minDistX, float minVelocityX) {
				return (endX - startX > minDistX && Math.abs(velocityX) > minVelocityX);
			}
	
			private boolean isSwipeUp(float startY, float endY, float velocityY, float minDistY, float minVelocityY) {
				return (startY - endY > minDistY && Math.abs(velocityY) > minVelocityY);
			}
	
			private boolean isSwipeDown(float startY, float endY, float velocityY, float minDistY, float minVelocityY) {
				return (endY - startY > minDistY && Math.abs(velocityY) > minVelocityY);
			}
	
			@Override
			public boolean onDown(MotionEvent motionEvent) {
				// Returning false here does not stop fling detection, because the handle listeners
				// feed every event to the detector anyway.
				return false;
			}
		});

	/**
	 * Applies the state the panel moves to when swiping up from the given state.
	 */
	boolean applyExpandedState(PanelState alignExpandedStateTo) {
		boolean stateChanged = false;
		
		// Returns false when no allowed state lies above; otherwise the result of applyPanelState.
		PanelState state = nextPanelStateUp(alignExpandedStateTo);
		if (state != null) {
			stateChanged = applyPanelState(state);
		}
		return stateChanged;
	}

	/**
	 * Applies the state the panel moves to when swiping down from the given state.
	 */
	boolean applyAnchoredState(PanelState alignAnchoredStateTo) {
		boolean stateChanged = false;
		
		// Returns false when no allowed state lies below.
		PanelState state = nextPanelStateDown(alignAnchoredStateTo);
		if (state != null) {
			stateChanged = applyPanelState(state);
		}
		return stateChanged;
	}
	
	/**
	 * Anchors or collapses the panel, unless it is locked and not forced.
	 */
	public void changePanelState(boolean anchored, boolean force) {
		// A disallowed target leaves state null, so neither the panel nor the views change.
		PanelState state = null;
		
		// force overrides panelLocked but not the allowed-mode flags.
		if (!panelLocked || force) {
			if (anchored) {
				if (isAnchored()) {
					slidingLayout.setPanelState(PanelState.ANCHORED);
					state = PanelState.ANCHORED;
				}
			} else {
				if (isCollapsed()) {
					slidingLayout.setPanelState(PanelState.COLLAPSED);
					state = PanelState.COLLAPSED;
				}
			}			
		}
		
		// The views are adjusted right away here instead of waiting for the library's settle
		// callback.
		if (state != null) {
			adjustPanelView(state);
			updateVisibleContentRatio(state);
		}
	}
}
