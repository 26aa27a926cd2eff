/*
 * Handles a pick in the POI history dialog. The item at index closes the activity; any other item
 * pops that many entries from poiHistory, makes the exposed entry current and dismisses the
 * dialog.
 */
package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

/**
 * Handles a click on the history by position. which is the number of entries to pop, and index
 * closes the activity.
 */
class GoBackInHistoryListener
  implements DialogInterface.OnClickListener
{
  final LbsActivity activity;
  final int index;

  GoBackInHistoryListener(LbsActivity activity, int index)
  {
    this.activity = activity;
    this.index = index;
  }

  @Override
public void onClick(DialogInterface dialog, int which)
  {
    if (which == this.index) {
      activity.closeActivity();
    } else {
      // There is no size check here, so which must be smaller than the history size.
      for (int i = 0; i < which; i++) {
        activity.poiHistory.pop();
      }
      // Example: with history A, B, C, D and D on top, which 2 pops D and C, so B becomes the
      // target.
      ObjectOfInterest interest = activity.poiHistory.peek();
      if (activity.poiHistory.size() > 1) {
        // The target leaves the stack unless it is the only entry, because the bottom entry is
        // never removed.
        activity.poiHistory.pop();
      }
      // Read before setCurrentPoi, so the old POI can be compared with the new top afterwards.
      ObjectOfInterest current = activity.getCurrentPoi();
      activity.setCurrentPoi(interest, true);
      // If the previous current POI ended up on top, it is removed so that going back skips it.
      if ((activity.poiHistory.size() > 1) && (activity.poiHistory.peek().equals(current))) {
        activity.poiHistory.pop();
      }
      dialog.dismiss();
    }
  }
}
