/*
 * Serves both as the prepare listener for gallery audio and video and as the control interface
 * that PlaybackControls drives. Every control call goes to the overlay's current mediaPlayer. When
 * preparation ends, it replaces the overlay's controller with a new PlaybackControls anchored to
 * the given view. It then posts a task that enables and shows the controls, and may start
 * playback.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;

class VideoPlaybackHandler implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
	
	final MediaGalleryOverlay overlay;
	private Handler handler;
	private final View anchorView;
	PagerAdapter adapter;
	
	public VideoPlaybackHandler(MediaGalleryOverlay overlay, View anchorView) {
		this.overlay = overlay;
		handler = null;
		adapter = null;
    	// The Handler binds to the constructing thread's looper, so the posted task in onPrepared
    	// runs there after the current callback returns.
    	handler = new Handler();
    	this.anchorView = anchorView;
	}
	
	public VideoPlaybackHandler(MediaGalleryOverlay overlay, PagerAdapter adapter) {
		this(overlay, overlay.playerControlsSpace);
		this.adapter = adapter;
	}

	@Override
	public void start() {
		overlay.mediaPlayer.start();
	}

	@Override
	public void pause() {
		overlay.mediaPlayer.pause();
	}

	@Override
	public int getDuration() {
		return overlay.mediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return overlay.mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		overlay.mediaPlayer.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return overlay.mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void onPrepared(final MediaPlayer player) {
		Log.d(MediaGalleryOverlay.TAG, "onPrepared");
		// The previous controller is released before the new one is stored in overlayTask.
		overlay.releaseOverlayTask();
		overlay.overlayTask = new PlaybackControls(overlay, overlay.activity);
		overlay.overlayTask.setMediaPlayer(this);
		overlay.videoView.setMediaController(overlay.overlayTask);
		overlay.videoView.seekTo(1);
		anchorView.setVisibility(View.VISIBLE);
		overlay.overlayTask.setAnchorView(anchorView);
		final View anchor = anchorView;
		// Re-anchoring once the video's size is known keeps the controls placed against the
		// anchor.
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				overlay.overlayTask.setAnchorView(anchor);
			}
		});
		handler.post(new Runnable() {
			public void run() {
				if (overlay.overlayTask != null) {
					overlay.overlayTask.setEnabled(true);
					// With an adapter, playback starts on its own only when the gallery holds
					// exactly one item that is not already playing. For example, a three-item
					// gallery prepares and then waits for the user. Without an adapter it always
					// starts.
					if (adapter != null && adapter.getCount() == 1 && !player.isPlaying()) {
						player.start();
					} else if (adapter == null) {
						player.start();
					}
					// A timeout of 0 shows the controls until hidden explicitly.
					overlay.overlayTask.show(0);
		    		overlay.overlayTask.postInvalidate();
				}
			}
		});
	}
}
