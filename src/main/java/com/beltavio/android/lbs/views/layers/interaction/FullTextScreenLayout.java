/*
 * A full-text POI list layer: it inflates the list layout, and after the database and the
 * activity's screen are ready it sets up a SearchResultAdapter for the current LOI list.
 * updateContent switches between normal and checklist mode from the screen type, showing a
 * checklist status panel whose overlay and percent text track checked items. drawLayer detects a
 * changed root or selection, rebuilds content and calls syncSelection, which reloads the adapter
 * and scrolls to the current POI. setVisible loads or hides ads like the other layers.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties.Type;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.ArrayList;
import java.util.List;

public class FullTextScreenLayout extends LinearLayout implements Layer {

	LbsActivity activity = null;
	SearchResultAdapter adapter = null;
	ObjectOfInterest currentPoi = null;
	private ObjectOfInterest displayedPoi = null;
	ListView poiList = null;
	private boolean enabled = true;
	private List<Layer> layers = new ArrayList<Layer>();
	/**
	 * Null until the first updateContent finishes or when there is no screen, then TRUE or FALSE
	 * by screen type; a change rebuilds the checklist panel.
	 */
	Boolean checklistMode = null;

	// checklist status display
	private TextView percentText = null;
	private ImageView statusIcon = null;
	private ImageView statusIconOverlay = null;
	private View statusIconFrame = null;

	public FullTextScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (LbsActivity) context;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(Layouts.full_text_layout, null);
		addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Waits for the database, then for the screen; only waitForScreen's result decides whether
		// content is built.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				DatabaseManager.waitForStartup();

				final boolean ready = activity.waitForScreen();
				AppHelper.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (ready) {
							try {
								// Reset so updateContent takes the first-time path that finds the
								// list and adds the category bar layer.
								checklistMode = null;
								updateContent();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}

		});
		t.setDaemon(true);
		t.start();

		setWillNotDraw(true);
	}

	public void updateContent() {
		updateAddPoiButton();

		Screen sc = activity.getCurrentScreen();
		Boolean checklist = null;
		if (sc != null) {
			// A CHECKLIST screen gives TRUE, any other type FALSE, no screen keeps null.
			checklist = sc.getProperties().getType().equals(Type.CHECKLIST);
		}

		// First-time path: registers the category bar as a child layer and finds the list view.
		if (checklistMode == null) {
			layers.add((Layer) findViewById(ViewIds.categoryBar));
			poiList = (ListView) findViewById(ViewIds.poiList);
		}

		// Runs when the mode changes; the adapter is created only when the list has none, then its
		// extra layouts follow checklist mode.
		if (checklistMode == null || !checklistMode.equals(checklist)) {
			checklistMode = checklist;
			setupChecklistStatus();
			if (poiList.getAdapter() == null) {
				adapter = new SearchResultAdapter(activity, poiList);
				poiList.setAdapter(adapter);
			}
			adapter.setExtraLayouts(Boolean.TRUE.equals(checklistMode));
		}

	}

	private void updateAddPoiButton() {
		View addUserPoiBtnPanel = findViewById(ViewIds.addUserPoiBtnPanel);
		// Captured in a final local so the click creates a POI under the POI shown when the
		// listener was set.
		final ObjectOfInterest poi = currentPoi;
		if (poi != null) {
			boolean visible = poi.isUserPoiParent();
			addUserPoiBtnPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (visible) {
				addUserPoiBtnPanel.setOnClickListener(visible ? new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.createPoi(poi);
					}
				} : null);
			}
		}
	}

	private void setupChecklistStatus() {
		// A null mode here (no screen) hides the panel like a non-checklist mode.
		findViewById(ViewIds.checklistStatusBtnPanel).setVisibility(Boolean.TRUE.equals(checklistMode) ? View.VISIBLE : View.GONE);
		statusIcon = (ImageView) findViewById(ViewIds.checklistStatusIcon);
		statusIconOverlay = (ImageView) findViewById(ViewIds.checklistStatusIconOverlay);
		percentText = (TextView) findViewById(ViewIds.checklistStatusPercent);
		statusIconFrame = findViewById(ViewIds.checklistStatusIconFrame);

		// Tapping the icon asks for confirmation only when at least one item is checked; OK
		// unchecks everything, refreshes the list and recomputes progress.
		statusIconFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentPoi != null
						&& currentPoi.countChecked(ObjectOfInterest.CheckedState.CHECKED) > 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setTitle(AppHelper.getStringRes(ResourceIds.clear_checklist));
					dialog.setMessage(AppHelper.getStringRes(ResourceIds.do_you_want_to_uncheck_all_items_on_list));
					dialog.setPositiveButton(AppHelper.getStringRes(ResourceIds.button_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							currentPoi.setCheckedState(ObjectOfInterest.CheckedState.UNCHECKED);
							notifyAdapterChanged();
							updateChecklistProgress(true);
						}
					});
					dialog.setNegativeButton(AppHelper.getStringRes(ResourceIds.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog.show();
				}
			}
		});
		updateChecklistProgress(true);
	}

	public void startPrecaching() {
		// Low-priority daemon thread; the task uses the adapter, so updateContent must have
		// created it.
		Thread t = new Thread(precacheTask, "Pre-caching PoiList");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	private Runnable precacheTask = new Runnable() {
		@Override
		public void run() {
			List<ObjectOfInterest> poiList = activity.getCurrentLoiList();
			adapter.setPois(poiList, true);
		}
	};

	public void syncSelection() {
		// Runs only when the adapter exists and the controller reports the full map active.
		if (adapter != null && activity.resetOverlays().isFullMapActive(true)) {
			boolean needUpdate = false;
			ObjectOfInterest selected = activity.getCurrentPoi();
			List<ObjectOfInterest> pois = activity.getCurrentLoiList();
			int selectedIndex = pois.indexOf(selected);
			// An index outside the adapter's count yields null, which counts as a mismatch and
			// forces a reload.
			ObjectOfInterest s = (selectedIndex >= 0 && selectedIndex < adapter.getCount()) ? (ObjectOfInterest) adapter.getItem(selectedIndex) : null;

			needUpdate = !selected.equals(s);

			if (needUpdate) {
				ObjectOfInterest parent = selected.getParent();
				// The selected POI is not in the list, so its parent is selected (a list sync opens
				// no info screen) and the index is looked up again. The index is taken from the
				// reloaded list.
				if (parent != null && selectedIndex < 0) {
					// selected item is not in the current list: open its parent
					// and select it there
					activity.setCurrentPoi(parent, false);
					selected = activity.getCurrentPoi();
					pois = activity.getCurrentLoiList();
					selectedIndex = pois.indexOf(selected);
				}
				// Reloads the adapter only when the shown item did not match the selection.
				adapter.setPois(pois, false);
			}

			adapter.setFocusedPoi(selected, false);

			// setSelection jumps at once; scrollToSelection then smooth-scrolls on the UI thread.
			poiList.setSelection(selectedIndex);
			scrollToSelection();
			// A reload needs a full data change; otherwise invalidating and refreshing the visible
			// rows suffices.
			if (needUpdate) {
				notifyAdapterChanged();
			} else {
				adapter.notifyDataSetInvalidated();
				adapter.refreshVisibleRange();
			}
		}
	}

	public void notifyAdapterChanged() {
		if (adapter != null) {
			AppHelper.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void drawLayer(Canvas canvas) {
		ObjectOfInterest root = activity.getRootPoi();
		ObjectOfInterest selected = activity.getCurrentPoi();

		// Rebuilds when the root POI changed, or when the selection changed and the adapter's
		// selected position differs from its index in the LOI list.
		if ((root != null && !root.equals(currentPoi))
				|| (!selected.equals(displayedPoi)
						&& adapter.getSelectedPosition() != activity.getCurrentLoiList().indexOf(selected))) {
			displayedPoi = selected;
			currentPoi = root;
			updateContent();
			syncSelection();

			statusIcon.setImageBitmap(root.getIcon(ObjectOfInterest.defaultWidth, ObjectOfInterest.defaultHeight));
			updateAddPoiButton();
			updateChecklistProgress(true);
		}

		// Called every frame; the text and overlay change only when the percent string differs.
		updateChecklistProgress(false);

		for (Layer l : layers) {
			l.drawLayer(canvas);
		}

	}

	public void updateChecklistProgress(boolean force) {
		if (currentPoi != null && currentPoi.isChecklist()) {
			float checked = currentPoi.countChecked(ObjectOfInterest.CheckedState.CHECKED);
			float unchecked = currentPoi.countChecked(ObjectOfInterest.CheckedState.UNCHECKED);
			// With 3 checked and 1 unchecked, fraction is 0.75, text "75 %" and the overlay covers
			// 0.25 of the frame height; with 0 checked the text is "0 %" and the overlay is capped
			// at 0.98.
			float fraction = checked / (unchecked + checked);
			int percent = (checked > 0) ? ((int) (100.0f * fraction)) : 0;
			String percentString = percent + " %";
			// (re)calculate icon overlay image
			int imageHeight = statusIconFrame.getHeight();
			// Before layout the frame height is 0, so nothing is written and the unchanged text
			// makes a later call retry.
			if (percentText != null && !percentString.equals(percentText.getText())
					&& imageHeight != 0) {
				percentText.setText(percentString);
				float f = 1 - fraction;
				// The overlay never covers the whole icon, so an empty checklist still shows a
				// sliver of it.
				f = (f > 0.98f) ? 0.98f : f;

				statusIconOverlay.getLayoutParams().height = (int) (f * imageHeight);
				statusIconOverlay.requestLayout();
			}

		}
	}

	public void scrollToSelection() {
		AppHelper.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Index is computed when the task runs on the UI thread, not when it is posted.
				int index = activity.getCurrentLoiList()
						.indexOf(activity.getCurrentPoi());
				poiList.smoothScrollToPosition(index);
			}
		});
	}

	@Override
	public boolean setVisible(boolean b) {
		if (b) {
			LbsViewController v = activity.resetOverlays();
			if (v != null) {
				v.loadAds(activity.getCurrentPoiLocation(), activity.getRootPoiNames());
			}
			// Showing resynchronises the selection after loading ads; hiding removes the ad only
			// on the first hide after being shown.
			syncSelection();
		} else {
			if (enabled) {
				LbsViewController v = activity.resetOverlays();
				if (v != null) {
					v.hideAd();
				}
			}
		}
		enabled = b;
		return b;
	}

	@Override
	public boolean isVisible() {
		return enabled;
	}

}
