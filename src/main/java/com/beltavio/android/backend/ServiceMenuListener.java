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

  ServiceMenuListener(NavigationActivity paramNavigationActivity, List paramList, Map paramMap)
  {
    activity = paramNavigationActivity;
    labels = paramList;
    actions = paramMap;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    String str = (String)labels.get(paramInt);
    // Labels are looked up by exact string, so every label must have a key in actions.
    AppHelper.runOnUiThread((Runnable)actions.get(str));
    paramDialogInterface.dismiss();
  }
}
