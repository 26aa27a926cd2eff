/*
 * Init callback for a TextToSpeech engine, holding the text to say. On success it speaks through
 * AppHelper.textToSpeechEngine, so that field must already refer to the engine being initialised
 * when onInit fires.
 */
package com.beltavio.android.backend.utils;

import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * Speaks the text once the engine is initialised; on failure falls back to a toast.
 */
final class SpeakOnInitListener implements TextToSpeech.OnInitListener {
    final String text;

    SpeakOnInitListener(String text) {
        this.text = text;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // QUEUE_FLUSH drops anything still queued for speaking.
            AppHelper.textToSpeechEngine.speak(this.text, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            Log.e("TextToSpeech", "Initilization Failed!");
            AppHelper.showToast(this.text);
        }
    }
}
