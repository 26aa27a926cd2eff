/*
 * A filter results screen shown as a map layer: it inflates the filter layout and lists the POIs
 * passed to setFilteredPois through a SearchResultAdapter, with a headline naming the adapter's
 * parent POI. The adapter is created only after a background wait for database startup succeeds,
 * and until then setFilteredPois and refresh do nothing. Each adapter change notifies an observer
 * that rebuilds the headline. setVisible also loads or hides ads through the activity's view
 * controller.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.ArrayList;
import java.util.List;

public class FilterScreenLayout extends RelativeLayout implements Layer {

	LbsActivity activity = null;
	SearchResultAdapter adapter = null;
	private ListView resultList = null;
	/**
	 * Visibility flag reported by isVisible; it starts true, so the first hide also hides the ad.
	 */
	private boolean enabled = true;
	private List<Layer> layers = new ArrayList<Layer>();

	// headline
	private View headlineFrame = null;
	private View actionsView = null;
	/**
	 * Parent of the last filter, or the filter itself when it has no parent; the show-parent
	 * button reloads this POI's children, and updateHeadline compares its label.
	 */
	ObjectOfInterest parentPoi = null;
	boolean includeAll = false;
	private TextView nameView = null;

	public FilterScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (LbsActivity) context;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(Layouts.filter_layout, null);
		addView(v);

		// The database wait blocks, so it runs on a daemon thread and only posts initViews back to
		// the UI thread when waitForStartup reports ready; on failure the adapter stays null.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ready = DatabaseManager.waitForStartup();
				AppHelper.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (ready) {
							try {
								initViews();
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

	/**
	 * Must run on the UI thread after inflation; it is the only place the adapter is created and
	 * the observer registered.
	 */
	final void initViews() {
		headlineFrame = findViewById(ViewIds.currentListHeadlineFrame);
		actionsView = findViewById(ViewIds.currentListActions);
		actionsView.setVisibility(View.GONE);
		findViewById(ViewIds.showParentList).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (parentPoi != null) {
					setFilteredPois(parentPoi, parentPoi.getChildren(), includeAll);
				}
			}
		});
		nameView = (TextView) findViewById(ViewIds.currentListName);

		resultList = (ListView) findViewById(ViewIds.filterResultList);
		adapter = new SearchResultAdapter(activity, resultList);
		resultList.setAdapter(adapter);

		// Every notifyDataSetChanged, including the one posted by refresh, rebuilds the headline
		// through this observer.
		adapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				super.onChanged();
				updateHeadline();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
			}
		});
	}

	public void updateHeadline() {
		String name = null;
		ObjectOfInterest selected = adapter.getParentPoi();
		if (selected != null) {
			headlineFrame.setVisibility(View.VISIBLE);
			name = selected.getLabel();
			nameView.setText(name);
			// Actions show only when the adapter's parent label differs from parentPoi's label,
			// for example a child filter C with parent P shows them, while P's own list hides
			// them.
			actionsView.setVisibility((!parentPoi.getLabel().equals(name)) ? View.VISIBLE : View.GONE);
		} else {
			headlineFrame.setVisibility(View.GONE);
		}
	}

	public ObjectOfInterest getSelected() {
		return adapter.getParentPoi();
	}

	public void setFilteredPois(ObjectOfInterest filter, List<ObjectOfInterest> list, boolean includeAll) {
		if (adapter != null) {
			this.includeAll = includeAll;
			// Filter C with parent P stores P; a top-level filter stores itself.
			this.parentPoi = (filter.getParent() != null) ? filter.getParent() : filter;
			adapter.updatePois(filter, list, includeAll, false);
			refresh();
			updateHeadline();
		}
	}

	public void refresh() {
		if (adapter != null) {
			// Posted to the UI thread so refresh can be called from any thread; the activity's
			// current POI is focused only when it is a child of the adapter's parent.
			AppHelper.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.notifyDataSetChanged();

					// update selection
					ObjectOfInterest selected = activity.getCurrentPoi();
					ObjectOfInterest s = adapter.getParentPoi();
					if (s != null) {
						if (s.getChildren().contains(selected)) {
							adapter.setFocusedPoi(selected, false);
						}
					}
				}
			});
		}

	}

	@Override
	public void drawLayer(Canvas canvas) {
	}

	@Override
	public boolean setVisible(boolean b) {
		// Showing loads ads for the current location and root names, then refreshes; hiding
		// removes the ad only on the first hide after being shown.
		if (b) {
			LbsViewController v = activity.resetOverlays();
			if (v != null) {
				v.loadAds(activity.getCurrentPoiLocation(), activity.getRootPoiNames());
			}
			refresh();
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
