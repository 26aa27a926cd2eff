/*
 * Maps a click in a list dialog to a Runnable. The clicked index picks a label from labels, and
 * that label picks the action from actions. The action is posted to the UI thread before the
 * dialog is dismissed.
 */
package com.beltavio.android.backend;

import android.content.DialogInterface;

import com.beltavio.android.backend.utils.AppHelper;

import java.util.List;
import java.util.Map;

/**
 * Dialog listener that runs the action mapped to the clicked label on the UI thread.
 */
class ServiceMenuListener
  implements DialogInterface.OnClickListener
{
  final NavigationActivity activity;
  final List labels;
  final Map actions;

  ServiceMenuListener(NavigationActivity activity, List labels, Map actions)
  {
    this.activity = activity;
    this.labels = labels;
    this.actions = actions;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    String label = (String)labels.get(which);
    // Labels are looked up by exact string, so every label must have a key in actions.
    AppHelper.runOnUiThread((Runnable)actions.get(label));
    dialog.dismiss();
  }
}
