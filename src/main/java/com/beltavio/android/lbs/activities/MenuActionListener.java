/*
 * Dialog click handler that looks up the clicked label in a map of Runnables and runs the action
 * it finds, or shows a not-implemented notice when the label has no entry.
 */
package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

import com.beltavio.android.backend.utils.AppHelper;

import java.util.List;
import java.util.Map;

/**
 * Runs the action mapped to the clicked label. Labels without an action show a not-implemented
 * notice.
 */
class MenuActionListener
  implements DialogInterface.OnClickListener
{
  final LbsActivity activity;
  final Map actions;
  final List labels;

  MenuActionListener(LbsActivity activity, Map actions, List labels)
  {
    this.activity = activity;
    this.actions = actions;
    this.labels = labels;
  }

  @Override
public void onClick(DialogInterface dialog, int which)
  {
    // which indexes labels, so labels must match the dialog's item order; the action runs on the
    // thread that delivers the click.
    Runnable action = (Runnable)actions.get(labels.get(which));
    if (action != null) {
      action.run();
    } else {
      AppHelper.showNotImplemented((String)labels.get(which));
    }
    // The dialog is dismissed in both cases.
    dialog.dismiss();
  }
}
