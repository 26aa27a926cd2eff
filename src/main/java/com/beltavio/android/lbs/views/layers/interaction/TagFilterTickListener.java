/*
 * Multi-choice listener of the tag filter dialog. It records each tick in the owner's checked
 * array and adds or removes the matching AdditionalInfo in the owner's selected set;
 * RestoreTagFilterOnCancel undoes these changes on cancel.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.DialogInterface;

import at.ixdavan.bauinf.db.poi.AdditionalInfo;

/**
 * Handles ticks in the multi-choice tag dialog. It keeps the owner's checked array and its shared
 * selected set in step.
 */
class TagFilterTickListener implements DialogInterface.OnMultiChoiceClickListener {
    final OpenTagFilterDialog owner;

    TagFilterTickListener(final OpenTagFilterDialog owner) {
        this.owner = owner;
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
        this.owner.checked[which] = isChecked;
        // which indexes both checked and items, so both must have the same order and length as the
        // dialog's list.
        final AdditionalInfo info = (AdditionalInfo)this.owner.items.get(which);
        if (isChecked) {
            this.owner.selected.add(info);
        }
        else {
            this.owner.selected.remove(info);
        }
    }
}
