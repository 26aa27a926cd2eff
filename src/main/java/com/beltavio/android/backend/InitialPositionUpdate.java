package com.beltavio.android.backend;

/**
 * Sends the chosen start position to the activity as its first position update.
 */
class InitialPositionUpdate
  implements Runnable
{
  final StartPositioningTask startAction;

  InitialPositionUpdate(StartPositioningTask paramBClosure2)
  {
    startAction = paramBClosure2;
  }
  
  public void run()
  {
    startAction.activity.onPositionUpdate(startAction.position);
  }
}
