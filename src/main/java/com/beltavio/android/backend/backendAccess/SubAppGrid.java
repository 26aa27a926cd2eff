/*
 * Builds the selection dialog through AppHelper, with an ImageListAdapter over shownChoices and
 * the text_icon_menu_row layout. A click handler loads the chosen ImageRequest, and a cancel
 * handler calls DatabaseManager.resetDbSelection. Callers learn the outcome only through these two
 * handlers.
 */
package com.beltavio.android.backend.backendAccess;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.beltavio.android.backend.LayoutResources;
import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import java.util.List;

/**
 * Database selection at startup: shows the database choices (icon and name) in a dialog. Picking
 * one loads it; leaving the dialog without a choice resets the selection, so the waiting
 * initializer wakes up with the abort-startup marker.
 */
class SubAppGrid {

    private final List<ImageRequest> shownChoices;

    /**
     * @param shownChoices the choices shown in the dialog
     * @param allChoices   all choices as collected (the shown list is not changed here, so it is
     *                     not needed)
     */
    SubAppGrid(List<ImageRequest> shownChoices, List<ImageRequest> allChoices) {
        this.shownChoices = shownChoices;
    }

    /**
     * Shows the dialog; must run on the UI thread.
     */
    void start() {
        AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(AppHelper.getContext());
        builder.setTitle(StringResources.choose_db);
        ImageListAdapter adapter = new ImageListAdapter(AppHelper.getContext(), LayoutResources.text_icon_menu_row, shownChoices);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the same shownChoices list the adapter displays, so the row
                // position and the choice match.
                ImageRequest choice = shownChoices.get(which);
                // The dialog is dismissed before load runs, so it is already closed even if load
                // throws.
                dialog.dismiss();
                choice.load();
            }
        });
        // A cancel, for example from the back key, fires this handler; dismiss after a click does
        // not, so a pick never resets the selection.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DatabaseManager.resetDbSelection();
            }
        });
        builder.show();
    }
}
