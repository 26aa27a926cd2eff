/*
 * Key listener on the search field that cancels the pending typing-pause timer on each key
 * release. For Enter it also hides the keyboard, searches the trimmed text at once and consumes
 * the key.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.KeyEvent;
import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * On key release, any pending typing-delay search is cancelled; Enter then runs the search at
 * once.
 */
class SearchKeyListener
        implements View.OnKeyListener {
    final SearchScreenLayout owner;

    SearchKeyListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Action 1 is the key-up action, so each key press acts only once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Clearing searchTimer here keeps a later edit from finding a stale timer to cancel.
            synchronized (this) {
                if (owner.searchTimer != null) {
                    owner.searchTimer.cancel();
                    owner.searchTimer = null;
                }
            }

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                AppHelper.hideSoftInput(owner.searchText);
                owner.search(owner.searchText.getText().toString().trim());
                return true;
            }
        }

        // Key downs and every released key other than Enter return false, so the field still
        // handles them, including Enter's own key down.
        return false;
    }
}
