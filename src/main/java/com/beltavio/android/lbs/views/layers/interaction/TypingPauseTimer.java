/*
 * CountDownTimer created by SearchTextWatcher. When it finishes, it searches the field's current
 * trimmed text and clears the layout's searchTimer.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.os.CountDownTimer;

/**
 * One-shot typing-delay timer; ticks do nothing, only finishing runs the search.
 */
class TypingPauseTimer
        extends CountDownTimer {
    final SearchTextWatcher owner;

    TypingPauseTimer(SearchTextWatcher owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    public void onTick(long millisUntilFinished) {
    }

    public void onFinish() {
        // Reads the field at finish time, so edits that did not restart the timer are still
        // included.
        owner.layout.search(owner.layout.searchText.getText().toString().trim());
        // Cleared after the search so callers see no pending timer.
        owner.layout.searchTimer = null;
    }
}
