/*
 * Click listener of a filter row that builds and shows a dialog of tag labels.
 * TagFilterTickListener changes the shared selected set and checked array as boxes are ticked. OK
 * rebuilds the row through ApplyTagFilterListener, while Cancel or back restores both from copies
 * taken at open time through RestoreTagFilterOnCancel.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Opens a multi-choice dialog for one filter row; the selection and checked array are edited live
 * while the dialog is open.
 */
class OpenTagFilterDialog
        implements View.OnClickListener {
    final SearchScreenLayout layout;
    final Set selected;
    /**
     * One entry per label, with index i matching labels[i].
     */
    final boolean[] checked;
    final String[] labels;
    final List items;
    /**
     * Icon image data, used for the dialog title and the rebuilt row.
     */
    final byte[] iconBytes;
    final String title;
    final RelativeLayout row;

    OpenTagFilterDialog(SearchScreenLayout layout, Set selected, boolean[] checked, String[] labels, List items, byte[] iconBytes, String title, RelativeLayout row) {
        this.layout = layout;
        this.selected = selected;
        this.checked = checked;
        this.labels = labels;
        this.items = items;
        this.iconBytes = iconBytes;
        this.title = title;
        this.row = row;
    }

    public void onClick(View v) {
        // Snapshots are taken before the dialog can change anything, so cancelling can restore
        // them exactly.
        final HashSet previousSelection = new HashSet(selected);
        // clone gives a separate array and the HashSet a separate set, so later ticks leave the
        // copies unchanged.
        final boolean[] previousChecked = checked.clone();
        AlertDialog.Builder builder = new AlertDialog.Builder(layout.activity);
        // The checked array is passed itself, not a copy, so ticks made in the dialog land in it
        // directly.
        builder.setMultiChoiceItems(labels, checked, new TagFilterTickListener(this));
        // Cancelable so that back press cancels the dialog and runs the restore.
        builder.setCancelable(true);
        // The title shows the filter's icon next to its name, at 50 dp converted to pixels.
        builder.setCustomTitle(SearchScreenLayout.createIconLabel(layout, iconBytes, AppHelper.dpToPx(50), title));
        builder.setPositiveButton(AppHelper.getStringRes(ResourceIds.ok), new ApplyTagFilterListener(this));
        builder.setNegativeButton(AppHelper.getStringRes(ResourceIds.cancel), new CancelTagFilterListener(this));
        AlertDialog dialog = builder.create();
        // Set after create() so both back-press and the Cancel button restore the snapshot.
        dialog.setOnCancelListener(new RestoreTagFilterOnCancel(this, previousSelection, previousChecked));
        dialog.show();
    }
}
