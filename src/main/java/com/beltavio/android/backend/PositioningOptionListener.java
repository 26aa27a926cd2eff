/*
 * Maps a clicked item index to a label through the list, then the label to a Runnable through the
 * map; the caller must keep both aligned with the dialog's item order.
 */
package com.beltavio.android.backend;

import android.content.DialogInterface;

import java.util.List;
import java.util.Map;

/**
 * Dialog listener that runs the action mapped to the clicked label on the UI thread.
 */
class PositioningOptionListener
  implements DialogInterface.OnClickListener
{
  final PositioningActivity activity;
  final Map actions;
  final List labels;

  PositioningOptionListener(PositioningActivity activity, Map actions, List labels)
  {
    this.activity = activity;
    this.actions = actions;
    this.labels = labels;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    // A label with no entry in actions passes null to runOnUiThread.
    activity.runOnUiThread((Runnable)actions.get(labels.get(which)));
    // The dialog is dismissed only after the action has been handed on.
    dialog.dismiss();
  }
}
