/*
 * Click handler for a tour list dialog. The clicked position picks the Path from tours, that Path
 * becomes the activity's selected tour, and then the dialog is dismissed.
 */
package com.beltavio.android.backend;

import android.content.DialogInterface;

import at.ixdavan.bauinf.db.Path;

import java.util.List;

/**
 * Dialog listener that makes the clicked tour the selected one; the clicked index must be valid in
 * tours.
 */
class TourChoiceListener
  implements DialogInterface.OnClickListener
{
  final NavigationActivity activity;
  final List tours;

  TourChoiceListener(NavigationActivity activity, List tours)
  {
    this.activity = activity;
    this.tours = tours;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    activity.setSelectedTour((Path)tours.get(which));
    dialog.dismiss();
  }
}
