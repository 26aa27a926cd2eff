/*
 * Holds the views of one note row so getView can fill them without searching the row again.
 * showTextNote renders a label with its date and hides and untags the image, while showMediaNote
 * also shows the image and lets the owning media fill it.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavio.android.lbs.poi.PoiMedia;

class NoteViewHolder
{
	TextView noteTextView;
	TextView dateView;
	ImageView imageView;
	View editFrame;
	View deleteFrame;
	View facebookFrame;
	View shareFrame;
		
	final void showTextNote(String label, String date)
	{
		// Labels are stored as HTML, so they are rendered through Html.fromHtml before display.
		noteTextView.setText(Html.fromHtml(label), TextView.BufferType.EDITABLE);
		dateView.setText(date);
		imageView.setVisibility(View.GONE);
		imageView.setTag(null);
		imageView.invalidate();
		noteTextView.invalidate();
	}
	
	final void showMediaNote(String label, String date, PoiMedia owner, int category)
	{
		noteTextView.setText(Html.fromHtml(label), TextView.BufferType.EDITABLE);
		dateView.setText(date);
		imageView.setVisibility(View.VISIBLE);
		owner.fillImageView(imageView);
		imageView.invalidate();
		noteTextView.invalidate();
	}
}
