/*
 * Makes every page zoomable with the caller's tap listener; the adapter treats this type as the
 * mode that hides titles, descriptions and playback.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

import com.beltavio.android.lbs.poi.PoiMedia;

import uk.co.senab.photoview.PhotoView;

public class ZoomedPhotoBinder extends PhotoBinder {
	
	public ZoomedPhotoBinder(View.OnClickListener cl) {
		super(cl);
	}

	@Override
	protected void configureView(final PhotoView view, final PoiMedia media) {
		super.configureView(view, media);
		view.setZoomable(true);
		// Clearing the touch listener removes any extra touch handler set on the view.
		view.setOnTouchListener(null);
	}
}
