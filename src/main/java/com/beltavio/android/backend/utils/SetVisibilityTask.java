/*
 * Maps the flag to VISIBLE or INVISIBLE, never GONE. A GONE view counts as not invisible, so with
 * visible false it becomes INVISIBLE and takes up layout space again.
 */
package com.beltavio.android.backend.utils;

import android.view.View;

/**
 * Toggles between VISIBLE and INVISIBLE, touching the view only when the state actually changes.
 */
final class SetVisibilityTask implements Runnable {
    final boolean visible;

    final View view;

    SetVisibilityTask(boolean visible, View view) {
        this.visible = visible;
        this.view = view;
    }

    @Override
    public void run() {
        if (!this.visible && this.view.getVisibility() != View.INVISIBLE) {
            this.view.setVisibility(View.INVISIBLE);
        } else if (this.visible && this.view.getVisibility() != View.VISIBLE) {
            this.view.setVisibility(View.VISIBLE);
        }
    }
}
