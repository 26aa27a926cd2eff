/*
 * Holds the navigation activity given at construction; its run method touches neither the activity
 * nor any other state.
 */
package com.beltavio.android.backend;

/**
 * A placeholder action; running it does nothing.
 */
class CancelMenuAction
  implements Runnable
{
  final NavigationActivity activity;

  CancelMenuAction(NavigationActivity activity)
  {
    this.activity = activity;
  }
  
  public void run() {}
}
