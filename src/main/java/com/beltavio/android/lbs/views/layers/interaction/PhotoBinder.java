/*
 * Sets up each gallery PhotoView as centered and not zoomable. Unless a listener is given, a tap
 * shares PDF or text media. Subclasses change zoom after calling this.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;
import android.widget.ImageView;

import com.beltavio.android.lbs.poi.PoiMedia;

import uk.co.senab.photoview.PhotoView;

public class PhotoBinder { 
	
	private View.OnClickListener cl;
	
	public PhotoBinder() {
		this(null);
	}
	
	protected PhotoBinder(View.OnClickListener cl) {
		this.cl = cl;
	}
	
	protected void configureView(PhotoView view, final PoiMedia media) {
		view.setZoomable(false);
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// A supplied listener fully replaces the default share behaviour.
		view.setOnClickListener(cl != null ? cl : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (media.isPdf() || media.isText()) {
					media.share();
				}
			}
		});
	}
}
