/*
 * Text watcher on the search field that restarts a TypingPauseTimer after each meaningful edit, so
 * the search runs once typing stops. The timer lives in the layout's searchTimer, which the key
 * and refresh listeners also cancel. TypingPauseTimer reads the field again when it fires.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the search field and schedules a search after 500 ms of no further edits.
 */
class SearchTextWatcher
        implements TextWatcher {
    final SearchScreenLayout layout;
    /**
     * Trimmed text from before the current edit, compared with the trimmed text after it.
     */
    private String lastText = null;

    SearchTextWatcher(SearchScreenLayout layout) {
        this.layout = layout;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.lastText = s.toString().trim();
    }

    public void onTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void afterTextChanged(Editable s) {
        // Needs at least 3 characters and a trimmed change; "abc" to "abc " sets no timer, nor do
        // deletions below 3 characters.
        if ((s.length() >= 3) && ((this.lastText == null) || (!this.lastText.equals(s.toString().trim())))) {
            synchronized (this) {
                if (layout.searchTimer != null) {
                    // Any earlier timer is dropped so only the last edit searches.
                    layout.searchTimer.cancel();
                    layout.searchTimer = null;
                }

                // start the search only after typing has paused
                layout.searchTimer = new TypingPauseTimer(this, 500L, 500L);
                layout.searchTimer.start();
            }
        }
    }
}
