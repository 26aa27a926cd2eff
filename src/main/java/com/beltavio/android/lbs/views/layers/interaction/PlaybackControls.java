/*
 * A media controller that stays on screen and sends the back key to the hosting activity.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

class PlaybackControls extends MediaController {
	
	final MediaGalleryOverlay overlay;
	
	public PlaybackControls(MediaGalleryOverlay overlay, Context context) {
		super(context);
		this.overlay = overlay;
	}

	// Controls stay visible; only hideControls() really hides them
	@Override
	public void hide() {}
	
	public void hideControls() { super.hide(); }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both press and release, but onBackPressed runs only on release, so
		// one press goes back once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				overlay.activity.onBackPressed();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
