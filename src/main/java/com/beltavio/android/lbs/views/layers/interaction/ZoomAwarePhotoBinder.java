/*
 * Makes a page zoomable only for image media, keeping the base binder's centered layout and tap
 * behaviour.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import com.beltavio.android.lbs.poi.PoiMedia;

import uk.co.senab.photoview.PhotoView;

public class ZoomAwarePhotoBinder extends PhotoBinder {
	
	@Override
	protected void configureView(PhotoView view, PoiMedia media) {
		super.configureView(view, media);
		view.setZoomable(media.isImage());
	}
	
}
