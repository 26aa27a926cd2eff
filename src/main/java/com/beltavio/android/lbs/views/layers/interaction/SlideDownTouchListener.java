/*
 * Touch listener that feeds touches on its view into the layout's gestureDetector. It consumes a
 * touch only when the detector reports a handled gesture, and lets all others through.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.MotionEvent;
import android.view.View;

/**
 * Routes touches on its view to the layout's shared gesture detector; its result decides whether
 * the touch is consumed.
 */
class SlideDownTouchListener
  implements View.OnTouchListener
{

  SlideDownTouchListener(SlidingMapTextScreenLayout layout)
  {
    this.layout = layout;
  }

  final SlidingMapTextScreenLayout layout;

  @Override
  public boolean onTouch( View view, MotionEvent motionEvent )
  {
    return layout.gestureDetector.onTouchEvent( motionEvent );
  }

}
