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

  TourChoiceListener(NavigationActivity paramNavigationActivity, List paramList)
  {
    activity = paramNavigationActivity;
    tours = paramList;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    activity.setSelectedTour((Path)tours.get(paramInt));
    paramDialogInterface.dismiss();
  }
}
