/*
 * Click listener that hands the sliding panel's current state to the layout's applyAnchoredState,
 * which decides from that state what the click does.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Click handler for the slide-down control; passes the sliding layout's current value along.
 */
class SlideDownClickListener
  implements View.OnClickListener
{

  SlideDownClickListener(SlidingMapTextScreenLayout layout)
  {
    this.layout = layout;
  }

  final SlidingMapTextScreenLayout layout;

  @Override
  public void onClick( View v )
  {
    layout.applyAnchoredState( layout.slidingLayout.getPanelState() );
  }

}
