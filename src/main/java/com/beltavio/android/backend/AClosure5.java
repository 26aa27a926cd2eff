package com.beltavio.android.backend;

/**
 * A placeholder action; running it does nothing.
 */
class AClosure5
  implements Runnable
{
  final NavigationActivity activity;

  AClosure5(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void run() {}
}
