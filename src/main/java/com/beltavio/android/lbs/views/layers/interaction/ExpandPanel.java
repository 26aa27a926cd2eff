/*
 * Runnable that puts a SlidingMapTextScreenLayout into the EXPANDED panel state, following the
 * same lock, visibility and state-update steps as the other panel runnables.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Runnable that moves the sliding panel to the expanded state and shows the full text.
 */
class ExpandPanel
  implements Runnable
{

  ExpandPanel(SlidingMapTextScreenLayout layout, boolean userManuallyInvoked)
  {
    this.layout = layout;
    this.userManuallyInvoked = userManuallyInvoked;
  }

  final SlidingMapTextScreenLayout layout;

  final boolean userManuallyInvoked;

  public void run()
  {
    // Set only from isPanelExpanded after the state update.
    boolean bStop = false;
    layout.panelLocked = userManuallyInvoked;
    // Enabled before the state change so the panel can move; restored from the stored flag at the
    // end.
    layout.slidingLayout.setTouchEnabled( true );
    if ( userManuallyInvoked )
    {
      // user manually invoked the expansion call
      layout.poiGallery.setVisibility( View.INVISIBLE );
      layout.fullTextLayout.setVisibility( View.VISIBLE );
      // A user-invoked expansion goes through setExpanded(true), where the anchor and collapse
      // runnables call changePanelState.
      layout.setExpanded( true );
    }
    else
    {
      // Not user invoked: each view's visibility mirrors whether the layout is currently anchored
      // or expanded.
      boolean bShouldBeShown = layout.isAnchored();
      layout.poiGallery.setVisibility( bShouldBeShown ? View.VISIBLE : View.INVISIBLE );
      bShouldBeShown = layout.isExpanded();
      layout.fullTextLayout.setVisibility( bShouldBeShown ? View.VISIBLE : View.INVISIBLE );
    }
    // set as current state
    layout.updatePanelState( SlidingUpPanelLayout.PanelState.EXPANDED );
    // Only on success is the text made fully opaque and raised above the gallery.
    bStop = layout.isPanelExpanded();
    if ( bStop )
    {
      // Sliding is disabled after a user-invoked expansion, since panelLocked then holds true, and
      // enabled otherwise.
      layout.slidingLayout.setTouchEnabled( !layout.panelLocked );

      // move the text content to the front
      layout.fullTextLayout.setAlpha( 1f );
      layout.fullTextLayout.bringToFront();
    }
  }

}
