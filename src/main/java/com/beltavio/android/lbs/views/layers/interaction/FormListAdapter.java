/*
 * Shows the forms of one point of interest as list rows and opens the form input activity for a
 * tapped row. setItems stores the point of interest and copies the forms into the adapter's own
 * list. getView builds or reuses a row, caches its child views in a FormRowHolder and lets the
 * holder fill them. A tap edits the form and a long press deletes it; both go through
 * startFormInput, which FormRowHolder also calls. Every public method locks the adapter, so a list
 * swap never runs during a row bind.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavio.android.backend.PositioningActivity;
import com.beltavio.android.backend.utils.ResultListener;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.activities.PoiFormInput;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiForm;

import java.util.ArrayList;
import java.util.List;

public class FormListAdapter extends BaseAdapter {

	// @Constants
	private final String tag = FormListAdapter.class.getSimpleName();

	// @Members
	private List<PoiForm> items = new ArrayList<PoiForm>();
	private ListView listView;
	/**
	 * Set by setItems and read on every bind and click, so it must hold a category before a
	 * non-empty list is drawn.
	 */
	ObjectOfInterest poi = null;
	final LbsActivity activity;
	final ResultListener services;

	public FormListAdapter(ListView listView, LbsActivity activity, final ResultListener resultListener) {
		this.listView = listView;
		this.activity = activity;
		this.services = resultListener;
	}

	/**
	 * A null list clears the rows; the caller's list is copied, so later changes to it do not
	 * reach the adapter.
	 */
	public synchronized void setItems(List<PoiForm> items, ObjectOfInterest poi) {
		this.poi = poi;
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	@Override
	public synchronized int getCount() {
		return items.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public synchronized long getItemId(int position) {
		return position;
	}

	@Override
	public synchronized View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// An empty list yields a bare placeholder view with no listeners.
		if (items.size() == 0) {
			view = new View(activity);
		} else {

			// Child views are looked up only when a row is first inflated; recycled rows reuse the
			// holder stored as their tag.
			if (view == null) {
				// @Init - Main view
				view = activity.getLayoutInflater().inflate(Layouts.form_list_row, null);

				// @Init - Row holder
				FormRowHolder holder = new FormRowHolder();
				holder.formNumberText = (TextView) view.findViewById(ViewIds.formNumberTextView);
				holder.titleText = (TextView) view.findViewById(ViewIds.formTitleTextView);
				holder.labelText = (TextView) view.findViewById(ViewIds.listLabelTextView);
				holder.modifiedDateText = (TextView) view.findViewById(ViewIds.modifiedDateTextView);
				holder.stateIndicator = (ImageView) view.findViewById(ViewIds.formStateIndicator);
				holder.typeIndicator = (ImageView) view.findViewById(ViewIds.formTypeIndicator);
				holder.sendStatusText = (TextView) view.findViewById(ViewIds.sendStatusText);
				holder.errorIndicator = (TextView) view.findViewById(ViewIds.errorIndicatorView);

				view.setTag(holder);
			}

			// @Configure - Row layout values
			final FormRowHolder rowHolder = (FormRowHolder) view.getTag();
			PoiForm item = items.get(position);
			final Integer categoryId = poi.getCategory().getId();
			// Rows are numbered downwards, so with three forms position 0 shows "3" and position 2
			// shows "1".
			rowHolder.bind("" + (items.size() - position), item, categoryId, position, activity, services);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The category is read from the current point of interest at tap time, not
					// from the value captured during the bind.
					startFormInput(poi.getCategory().getId(), position, PoiFormInput.ACTION_EDIT_FORM, activity, services);
				}
			});

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					startFormInput(poi.getCategory().getId(), position, PoiFormInput.ACTION_DELETE_FORM, activity, services);
					// Returning true consumes the long press, so the plain click handler does not
					// also fire.
					return true;
				}
			});
		}
		return view;
	}

	/**
	 * The form is passed by its list index, so the activity and this adapter must agree on the
	 * list's order. The action is both an extra and the request code given with the callback.
	 */
	static void startFormInput(Integer categoryId, int position, int action, PositioningActivity activity, final ResultListener services) {
		Intent intent = new Intent(activity, PoiFormInput.class);
		intent.putExtra("poi_category_context_key", categoryId);
		intent.putExtra("poi_form_idx", position);
		intent.putExtra("poi_form_start_action", action);
		activity.startActivityForResultWithCallback(intent, action, services);
	}
}
