/*
 * Animation listener for the gallery fade. It resets the layout's panelSlideCount at start and, on
 * end, moves the full text in front of the gallery.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.util.Log;
import android.view.animation.Animation;

/**
 * Listener for the gallery fade animation; hands the front position over to the full-text view
 * when it ends.
 */
class GalleryFadeOutListener
  implements Animation.AnimationListener
{

  GalleryFadeOutListener(SlidingMapTextScreenLayout layout)
  {
    this.layout = layout;
  }

  final SlidingMapTextScreenLayout layout;

  @Override
  public void onAnimationStart( Animation animation )
  {
    // Resets the slide counter at the start of every run of the animation.
    layout.panelSlideCount = 0;
  }

  @Override
  public void onAnimationEnd( Animation animation )
  {
    Log.d( SlidingMapTextScreenLayout.TAG, "makePoiGalleryTransparentAnimation OnAnimationEnd" );
    // Once faded, the gallery frame is disabled and the refreshed, opaque text is brought above
    // it.
    layout.poiGalleryFrame.setEnabled( false );
    // updateContent runs before the alpha and front-order changes, so the content is in place when
    // the view becomes fully opaque.
    layout.fullTextLayout.updateContent();
    layout.fullTextLayout.setAlpha( 1f );
    layout.fullTextLayout.bringToFront();
  }

  /**
   * Repeats need no handling; the counter is reset only on start.
   */
  @Override
  public void onAnimationRepeat( Animation animation )
  {
  }

}
