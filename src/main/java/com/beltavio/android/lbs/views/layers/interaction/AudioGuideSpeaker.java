/*
 * Reads a point of interest's plain text aloud by synthesizing it with TextToSpeech into a
 * temporary WAV file and then playing that file through the layout's gallery media player. The
 * constructor derives the file name from the point's name and id and builds a cancelable spinner
 * dialog. setTts must be called before onInit or play, because both reach the engine directly.
 * onInit registers a completion listener and starts synthesis. play() then waits on this object's
 * monitor on a background task until `synthesizing` is cleared, and hands the file to playFile
 * unless `stopped` is set.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;

class AudioGuideSpeaker implements TextToSpeech.OnInitListener {
	/**
	 * Engine supplied through setTts; onInit and synthesize call it without a null check.
	 */
	private TextToSpeech tts;
	final InfoScreenLayout layout;
	/**
	 * Set by cancelling the dialog or by release; when true, a finished synthesis is not played.
	 */
	boolean stopped;
	/**
	 * True while a synthesizeToFile request is outstanding; the waiting task in play() blocks
	 * until a callback or release clears it and calls notifyAll.
	 */
	boolean synthesizing;
	public final String text;
	final Context context;
	/**
	 * Reused across plays: once this file exists, synthesize does nothing and play goes straight
	 * to playback.
	 */
	File audioFile;
	ProgressDialog progressDialog;

	/**
	 * State of the read-out button: not started, playing or paused.
	 */
	enum PlayState { normal, playing, paused }

	PlayState playState = PlayState.normal;
	
	public AudioGuideSpeaker(InfoScreenLayout poiInfoLayout, Context context) {
		layout = poiInfoLayout;
		stopped = false;
		synthesizing = false;
		
		text = layout.getInterest().getHtmlPlainText();
		this.context = context;
		
		AppHelper.runOnUiThread(new Runnable() {
			public void run() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(AppHelper.getStringRes(ResourceIds.starting_audio_guide));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				// Cancelling only sets stopped, so the waiting task in play() skips playback once
				// synthesis ends; synthesis itself keeps running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						synchronized (AudioGuideSpeaker.this) {
							stopped = true;
						}
					}
				});
			}
		});
		stopped = false;
		
		// For example, name "Mill" and id 7 give the key sanitizeKey("Mill_7"), which also becomes
		// the layout's audio key.
		final String fileName = layout.sanitizeKey(layout.getPoiName() + "_" + layout.getPoiId());
		layout.setAudioKey(fileName);
		audioFile = AppHelper.createTempFile(fileName, "wav");
	}
	
	/**
	 * Runs on the UI thread and opens the file on the gallery player from playVideo, trying
	 * setDataSource up to three times with 500 ms pauses after each failure. Under the lock it
	 * then starts async preparation, or skips it when the file never opened or playback was
	 * stopped. The dialog is dismissed in every case.
	 */
	private void playFile(final File audioFile) {
		AppHelper.runOnUiThread(new Runnable() {
			public void run() {
				int tries = 0;
				boolean ready = false;
				Uri uri = Uri.fromFile(audioFile);
				MediaPlayer mp = layout.galleryOverlay.playVideo(layout.playerSpace);
				while (!ready && tries < 3) {
					tries++;
					try {
						mp.setDataSource(context, uri);
						ready = true;
					} catch (IOException e) {
						Log.e(InfoScreenLayout.TAG, "Could not open file " + audioFile.getAbsolutePath() + " for playback.", e);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				synchronized (AudioGuideSpeaker.this) {
					if (!ready || stopped) {
						// Only a file that could not be opened is deleted, so the next play()
						// synthesizes again; a valid file kept after a stop is reused.
						if (!ready) AudioGuideSpeaker.this.audioFile.delete();
					} else {
						layout.setAudioPlaying(true);
						mp.prepareAsync();
					}
					progressDialog.dismiss();
				}
				
			}
		});
	}
	
	/**
	 * On SDK 15 and above the progress listener also handles errors; older levels use the
	 * completion listener, which has no error path. Synthesis starts right away, so the file may
	 * already be ready when play() is called. On failure only a log line is written.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			stopped = false;
			Log.i("TAG", "TextToSpeech initialize successfully.");

			if (Build.VERSION.SDK_INT >= 15) {
				tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					
					@Override
					public void onStart(String utteranceId) {
						Log.i("TAG", "setOnUtteranceProgressListener onStart");
					}
					
					@Override
					public void onError(String utteranceId) {
						Log.i("TAG", "setOnUtteranceProgressListener onError");
						synchronized (AudioGuideSpeaker.this) {
							synthesizing = false;
							// Deleting the partial file lets the existence check in synthesize
							// allow a later retry.
							if (audioFile != null) audioFile.delete();
							AudioGuideSpeaker.this.notifyAll();
						}
						AppHelper.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
							}
						});
					}
					
					@Override
					public void onDone(String utteranceId) {
						Log.i("TAG", "setOnUtteranceProgressListener onDone");
						synchronized (AudioGuideSpeaker.this) {
							synthesizing = false;
							AudioGuideSpeaker.this.notifyAll();
						}
					}
				});
			}  else {
				tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
					public void onUtteranceCompleted(String utteranceId) {
						synchronized (AudioGuideSpeaker.this) {
							synthesizing = false;
							AudioGuideSpeaker.this.notifyAll();
						}
					}
				});
			}
			
			synthesize();
			
		} else {
			Log.e("TAG", "Could not initialize TextToSpeech.");
		}
	}
	
	/**
	 * Returns early if the file exists, can be read or has content, or if a request is already
	 * running. The utterance id is set because the progress callbacks are only reported for
	 * utterances that carry one.
	 */
	private void synthesize() {
		synchronized (this) {
			if (audioFile.exists() || audioFile.canRead() || audioFile.length() > 0) {
				return;
			}
			if (synthesizing) return;
			synthesizing = true;
			HashMap<String, String> myHashRender = new HashMap<String, String>();
			myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
			
			tts.synthesizeToFile(text, myHashRender, audioFile.getAbsolutePath());
		}
	}

	public void setTts(TextToSpeech tts) {
		this.tts = tts;
	}

	/**
	 * The dialog is shown, synthesis is started if there is no file and none is running, and a
	 * background task does the waiting so the caller's thread never blocks.
	 */
	public void play() {
		AppHelper.runOnUiThread(new Runnable() {
			public void run() {
				stopped = false;
				progressDialog.show();
			}
		});
		if (!audioFile.exists() && !audioFile.canRead() && audioFile.length() <= 0 && !synthesizing) {
			synthesize();
		}


		AppHelper.runUnimportantTask(new Runnable() {
			public void run() {
				synchronized (AudioGuideSpeaker.this) {
			    	// A loop rather than a single wait, because notifyAll also comes from release
			    	// and wakeups can be spurious.
			    	while (synthesizing) {
			    		try {
							AudioGuideSpeaker.this.wait();
						} catch (InterruptedException e) {
							Log.e(InfoScreenLayout.TAG, "Error waiting for synthesizing text2speech, e");
						}
			    	}
				}
				if (!stopped) {
					playFile(audioFile);
				}
			}
		});
	}

	/**
	 * Starts reading out: synthesizes the text if needed, then plays it.
	 */
	public void speak() {
		playState = PlayState.playing;
		play();
	}

	/**
	 * The state becomes paused even when nothing was playing.
	 */
	public void pause() {
		MediaPlayer mp = layout.galleryOverlay.mediaPlayer;
		if (mp != null && mp.isPlaying()) {
			mp.pause();
		}
		playState = PlayState.paused;
	}

	/**
	 * With no player left, speak() goes back through the file check and plays it again.
	 */
	public void resume() {
		MediaPlayer mp = layout.galleryOverlay.mediaPlayer;
		if (mp != null) {
			mp.start();
			playState = PlayState.playing;
		} else {
			speak();
		}
	}

	/**
	 * stopped is set first, so a task woken by notifyAll skips playback. The file is deleted only
	 * if synthesis was still running, which means a finished file is kept.
	 */
	public void release() {
		stopped = true;
		if (tts != null) tts.shutdown();
		synchronized (this) {
			if (synthesizing && audioFile != null) audioFile.delete();
			synthesizing = false;
			notifyAll();
		}
	}
}
