/*
 * Runnable that puts a SlidingMapTextScreenLayout into the ANCHORED panel state. A user-invoked
 * anchor shows the gallery, hides the full text and calls changePanelState. Otherwise, visibility
 * follows isAnchored and isExpanded, and when the layout is not anchored a fallback panel state is
 * applied 5 ms later. Touch is enabled throughout and reset from panelLocked only when
 * isPanelAnchored confirms, which is also when the gallery frame is raised.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Runnable that moves the sliding panel to the anchored state and syncs gallery and full-text
 * visibility with it.
 */
class AnchorPanel
  implements Runnable
{

  /**
   * userManuallyInvoked serves both as the locking flag and as the branch selector in run.
   */
  AnchorPanel(SlidingMapTextScreenLayout layout, boolean userManuallyInvoked)
  {
    this.layout = layout;
    this.userManuallyInvoked = userManuallyInvoked;
  }

  final SlidingMapTextScreenLayout layout;

  final boolean userManuallyInvoked;

  public void run()
  {
    // Stays false unless isPanelAnchored reports success after the state update.
    boolean bStart = false;
    // The flag stored here is later read back to decide whether sliding stays enabled once the
    // panel is anchored.
    layout.panelLocked = userManuallyInvoked;
    // locked mirrors panelLocked here; CollapsePanel and ExpandPanel set only panelLocked.
    layout.locked = userManuallyInvoked;
    // Sliding is enabled first so the state changes below can move the panel; it may be disabled
    // again at the end.
    layout.slidingLayout.setTouchEnabled( true );
    if ( userManuallyInvoked )
    {
      // user manually invoked the swipe up
      layout.poiGallery.setVisibility( View.VISIBLE );
      layout.fullTextLayout.setVisibility( View.INVISIBLE );
      // true selects the anchor direction of changePanelState; CollapsePanel passes false.
      layout.changePanelState( true, userManuallyInvoked );
    }
    else
    {
      // Not user invoked: visibility follows the layout's current state rather than the requested
      // one.
      boolean bShouldBeShown = layout.isAnchored();
      layout.poiGallery.setVisibility( bShouldBeShown ? View.VISIBLE : View.INVISIBLE );
      layout.fullTextLayout.setVisibility( layout.isExpanded() ? View.VISIBLE : View.INVISIBLE );

      if ( !bShouldBeShown )
      {
        // current state should not be displayed - find a state that should
        // be displayed
        SlidingUpPanelLayout.PanelState targetState = null;
        // Keep the current panel state if the sliding layout accepts it; otherwise fall back to
        // two lookups relative to ANCHORED, either of which may yield null.
        if ( layout.isPanelStateAllowed( layout.currentPanelState ) )
        {
          targetState = layout.currentPanelState;
        }
        if ( targetState == null )
        {
          targetState = layout.nextPanelStateDown( SlidingUpPanelLayout.PanelState.ANCHORED );
        }
        if ( targetState == null )
        {
          targetState = layout.nextPanelStateUp( SlidingUpPanelLayout.PanelState.ANCHORED );
        }

        // switch to the target state in a few millisecs, once the
        // view's visibility has been updated
        final SlidingUpPanelLayout.PanelState finalTargetState = targetState;
        // finalTargetState is whatever the three steps above produced, null included, and is
        // handed to applyPanelState unchanged.
        layout.postDelayed( new Runnable()
        {
          public void run()
          {
            layout.applyPanelState( finalTargetState );
          }
        }, 5 );
      }
    }

    // set as current state
    layout.updatePanelState( SlidingUpPanelLayout.PanelState.ANCHORED );

    // Only when this call returns true is sliding re-enabled according to the stored flag and the
    // gallery frame raised.
    bStart = layout.isPanelAnchored();
    if ( bStart )
    {
      // After a user-invoked anchor panelLocked is true, so sliding is disabled; after an
      // automatic one it stays enabled.
      layout.slidingLayout.setTouchEnabled( !layout.panelLocked );

      // move bar to front
      layout.poiGalleryFrame.bringToFront();
    }
  }


}
