/*
 * Runnable that builds a single-choice list dialog whose rows come from an ImageListAdapter over
 * the labels, actions and icons. Picking a row makes the POI at the same index in pois the
 * activity's current POI and then closes the dialog. The dialog is kept in the activity's
 * menuDialog field, so each new list replaces the previous one.
 */
package com.beltavio.android.lbs.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Shows a single-choice dialog of POIs and replaces any menu dialog that is still open.
 */
class ShowPoiListDialog
  implements Runnable
{
  final LbsActivity activity;
  final String[] labels;
  /**
   * Passed unchanged to ImageListAdapter with the labels; how rows map to entries is decided
   * there.
   */
  final Map actions;
  final Map icons;
  final int titleResId;
  /**
   * Must have the same order as labels, because the clicked row index is used to look up a POI
   * here.
   */
  final List pois;

  ShowPoiListDialog(LbsActivity activity, String[] labels, Map actions, Map icons, int titleResId, List pois)
  {
    this.activity = activity;
    this.labels = labels;
    this.actions = actions;
    this.icons = icons;
    this.titleResId = titleResId;
    this.pois = pois;
  }

  @Override
public void run()
  {
	  ImageListAdapter adapter = new ImageListAdapter(AppHelper.getContext(), Layouts.text_icon_menu_row, 
		Arrays.asList(labels), actions, icons);
    // Dismissed first so that only one menu dialog is kept in activity.menuDialog at a time.
    if (activity.menuDialog != null)
    	activity.menuDialog.dismiss();
    // Built from the app context, not the activity, so showing it depends on what AppHelper
    // returns there.
    AlertDialog.Builder builder = new AlertDialog.Builder(AppHelper.getContext());
    builder.setTitle(titleResId);
    // -1 means no row is checked at first.
    builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener()
    {
      @Override
	public void onClick(DialogInterface dialog, int which)
      {
        // which is the clicked row's index; for example, tapping the third row selects
        // pois.get(2). setCurrentPoi runs with true before the dialog is dismissed.
        activity.setCurrentPoi((ObjectOfInterest)pois.get(which), true);
        dialog.dismiss();
      }
    });
    activity.menuDialog = builder.create();
    activity.menuDialog.show();
  }
}
