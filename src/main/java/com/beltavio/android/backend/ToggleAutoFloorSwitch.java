/*
 * Negates the activity's autoFloorSwitch flag and passes the new value to setBimFollowing, so the
 * flag and following stay in step.
 */
package com.beltavio.android.backend;

/**
 * Flips floor-plan following and applies the new value.
 */
class ToggleAutoFloorSwitch
  implements Runnable
{
  final NavigationActivity activity;

  ToggleAutoFloorSwitch(NavigationActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    activity.autoFloorSwitch = !activity.autoFloorSwitch;
    activity.setBimFollowing(activity.autoFloorSwitch);
  }
}
