/*
 * Builds one device list row in code: a Bluetooth icon with 6-pixel side margins, followed by a
 * vertical column with the bold device name above its address, both at 16 sp.
 */
package com.beltavio.android.backend.utils.bluetooth;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltavio.android.backend.DrawableResources;

class DeviceItemView extends LinearLayout {
	
	public DeviceItemView(Context context, DeviceEntry entry  ) {
		super(context);

		// The entry's id becomes the view id, so a row can be found by DEVICE_ID_BASE plus its
		// index.
		this.setId( entry.getId() );
		this.setOrientation(HORIZONTAL);
		this.setPadding(0, 6, 0, 6);
		
		LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		imageParams.setMargins(6, 0, 6, 0);

		ImageView imageView = new ImageView(context);

		imageView.setImageDrawable(context.getResources().getDrawable(DrawableResources.bt));

		this.addView(imageView, imageParams);
		
		// FILL_PARENT lets the text column take the width left after the icon.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		LinearLayout name_link = new LinearLayout(context);
		name_link.setOrientation(VERTICAL);
		// Bottom gravity keeps the two text lines at the bottom of the column when the row is
		// taller than the text.
		name_link.setGravity(Gravity.BOTTOM);

		TextView nv = new TextView(context);
		nv.setTextSize(16.0f);
		nv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		nv.setText(entry.getName());
		name_link.addView(nv);

		TextView av = new TextView(context);
		av.setTextSize(16.0f);
		av.setText(entry.getAddress());
		name_link.addView(av);

		this.addView(name_link, layoutParams);
	}
}
