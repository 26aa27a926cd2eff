/*
 * Click listener that reads the sliding panel's current state and passes it to the layout's
 * applyExpandedState, which acts on it.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Click handler for the slide-up control; passes the sliding layout's current value along.
 */
class SlideUpClickListener
  implements View.OnClickListener
{

  SlideUpClickListener(SlidingMapTextScreenLayout layout)
  {
    this.layout = layout;
  }

  final SlidingMapTextScreenLayout layout;

  @Override
  public void onClick( View v )
  {
    layout.applyExpandedState( layout.slidingLayout.getPanelState() );
  }


}
