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
    activity.bimFollowing = !activity.bimFollowing;
    activity.setBimFollowing(activity.bimFollowing);
  }
}
