/*
 * Runnable that passes the StartPositioningTask's position to its activity's onPositionUpdate,
 * reading the position when run, not when built.
 */
package com.beltavio.android.backend;

class InitialPositionUpdate
  implements Runnable
{
  final StartPositioningTask startAction;

  InitialPositionUpdate(StartPositioningTask startAction)
  {
    this.startAction = startAction;
  }
  
  public void run()
  {
    startAction.activity.onPositionUpdate(startAction.position);
  }
}
