/*
 * Serves a fixed list of DeviceEntry items to a ListView, building a new DeviceItemView for every
 * position instead of reusing the passed-in view.
 */
package com.beltavio.android.backend.utils.bluetooth;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

	public static final String MARKER = "BI::CA";
	
	private Context context;
	private List<DeviceEntry> items;

	public DeviceListAdapter(Context context, List<DeviceEntry> items) {
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The row position doubles as the item id.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		DeviceEntry entry = items.get(position);
		
		view = new DeviceItemView(context, entry); 
		// Odd positions get dark grey and even ones black, so positions 0 and 1 are black and
		// grey.
		view.setBackgroundColor( (position % 2) == 1 ? Color.rgb(40, 40, 40) : Color.BLACK );

		return view;
	}
}
