/*
 * Handles a pick in the history dialog by screen name. The item at index closes the activity. Any
 * other item pops poiHistory down to the newest entry whose screen has the chosen name, makes it
 * current and dismisses the dialog. items must list the names in the dialog's order, since which
 * indexes into it.
 */
package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.List;

/**
 * Handles a click on a history entry by screen name. The entry at index closes the activity
 * instead.
 */
class GoBackToScreenListener
  implements DialogInterface.OnClickListener
{
  final LbsActivity activity;
  final int index;
  final List items;

  GoBackToScreenListener(LbsActivity activity, int index, List items)
  {
    this.activity = activity;
    this.index = index;
    this.items = items;
  }

  @Override
public void onClick(DialogInterface dialog, int which)
  {
    if (which == this.index) {
      activity.closeActivity();
    } else {
      String selected = (String)this.items.get(which);
      // Pops entries until the top has the chosen screen name. The bottom entry is never popped.
      while (activity.poiHistory.size() > 1) {
        ObjectOfInterest poi = activity.poiHistory.peek();
        // A null entry also stops the loop; if no name matches, popping stops at the bottom entry,
        // which then becomes the target.
        if ((poi == null) || (selected.equals(poi.getScreen().getProperties().getName()))) {
          break;
        }
        activity.poiHistory.pop();
      }

      // Read before the possible pop below, so the target is kept even when it equals the current
      // POI.
      ObjectOfInterest interest = activity.poiHistory.peek();
      ObjectOfInterest current = activity.getCurrentPoi();
      // Drops the current POI from the top so that going back does not return to it.
      if ((activity.poiHistory.size() > 1) && (activity.poiHistory.peek().equals(current))) {
        activity.poiHistory.pop();
      }
      activity.setCurrentPoi(interest, false, false);
      // Pops the target too, assuming that setCurrentPoi pushes it again.
      if (activity.poiHistory.size() > 1) {
        activity.poiHistory.pop();
      }
      dialog.dismiss();
    }
  }
}
