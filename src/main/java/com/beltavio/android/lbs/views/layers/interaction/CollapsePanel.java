/*
 * Runnable that puts a SlidingMapTextScreenLayout into the COLLAPSED panel state. It stores
 * userManuallyInvoked in panelLocked and enables touch. It then sets view visibility either
 * directly or from the layout's current state, and records the new state.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Runnable that collapses the sliding panel, hiding both the gallery and the full text when the
 * user triggered it.
 */
class CollapsePanel
  implements Runnable
{

  CollapsePanel(SlidingMapTextScreenLayout layout, boolean userManuallyInvoked)
  {
    this.layout = layout;
    this.userManuallyInvoked = userManuallyInvoked;
  }

  final SlidingMapTextScreenLayout layout;

  final boolean userManuallyInvoked;

  public void run()
  {
    // Unlike AnchorPanel, the layout's locked flag is left untouched.
    layout.panelLocked = userManuallyInvoked;
    // Enabled first so the collapse can move the panel.
    layout.slidingLayout.setTouchEnabled( true );
    if ( userManuallyInvoked )
    {
      // user manually invoked the collapse call
      layout.poiGallery.setVisibility( View.INVISIBLE );
      layout.fullTextLayout.setVisibility( View.INVISIBLE );
      // false selects the collapse direction of changePanelState; AnchorPanel passes true.
      layout.changePanelState( false, userManuallyInvoked );
    }
    else
    {
      // Not user invoked: visibility follows the layout's current anchored and expanded state.
      boolean bShouldBeShown = layout.isAnchored();
      layout.poiGallery.setVisibility( bShouldBeShown ? View.VISIBLE : View.INVISIBLE );
      bShouldBeShown = layout.isExpanded();
      layout.fullTextLayout.setVisibility( bShouldBeShown ? View.VISIBLE : View.INVISIBLE );
    }
    // set as current state
    layout.updatePanelState( SlidingUpPanelLayout.PanelState.COLLAPSED );

    // Sliding is restored from the stored flag only while the split map is shown; otherwise it
    // stays enabled.
    if ( layout.isSplitMapShown() )
    {
      // With the split map shown, a user-invoked collapse disables sliding, while an automatic one
      // leaves it enabled.
      layout.slidingLayout.setTouchEnabled( !layout.panelLocked );
    }
  }

}
