package com.beltavio.android.backend;

/**
 * Flips floor-plan following and applies the new value.
 */
class AClosure3
  implements Runnable
{
  final NavigationActivity activity;

  AClosure3(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void run()
  {
    activity.autoFloorSwitch = !activity.autoFloorSwitch;
    activity.setBimFollowing(activity.autoFloorSwitch);
  }
}
