/*
 * Closes the about screen on a downward fling and ignores every other gesture.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.GestureDetector;
import android.view.MotionEvent;

class AboutGestureListener extends GestureDetector.SimpleOnGestureListener
{

  private boolean isSwipe( float fromCoord, float toCoord, float velocity, int coordDiff, int velocityThreshold )
  {
    // Example: a fling from y 100 to y 180 at velocity 300 moves 80, which is above 50, at a speed
    // above 200, so it counts. An upward move never counts, since the difference must be positive.
    return ( toCoord - fromCoord > coordDiff ) && ( Math.abs( velocity ) > velocityThreshold );
  }

  AboutGestureListener( AboutActivity aboutActivity )
  {
    activity = aboutActivity;
  }

  final AboutActivity activity;

  /*
   * don't consume the down event, so return false
   */
  @Override
  public boolean onDown( MotionEvent e )
  {
    return false;
  }

  @Override
  public boolean onFling( MotionEvent motionEventA, MotionEvent motionEventB, float velocityX, float velocityY )
  {
    super.onFling( motionEventA, motionEventB, velocityX, velocityY );
    boolean bResult = false;

    if ( isSwipe( motionEventA.getY(), motionEventB.getY(), velocityY, 50, 200 ) )
    {
      // top to bottom swipe
      activity.finish();
      bResult = true;
    }

    return bResult;
  }

}
