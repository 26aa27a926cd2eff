/*
 * Turns touch gestures on a PoiGallery into gallery actions. A qualifying fling and a single tap
 * both step back to the previous POI, and a long press opens the POI history through the gallery's
 * activity.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.GestureDetector;
import android.view.MotionEvent;

class PoiGalleryGestureListener extends GestureDetector.SimpleOnGestureListener
{

  PoiGalleryGestureListener(PoiGallery gallery)
  {
    this.gallery = gallery;
  }

  final PoiGallery gallery;

  /*
   * don't consume the down event, so return false
   */
  @Override
  public boolean onDown( MotionEvent e )
  {
    return false;
  }

  @Override
  public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
  {
    super.onFling( e1, e2, velocityX, velocityY );
    boolean bResult = false;

    // Passes the horizontal positions and velocity, with 100 and 200 as the limits; only a match
    // consumes the fling.
    if ( gallery.isFlingRight( e1.getX(), e2.getX(), velocityX, 100, 200 ) )
    {
      gallery.goToPreviousPoi();
      bResult = true;
    }

    return bResult;
  }

  @Override
  public boolean onSingleTapUp( MotionEvent e )
  {
    super.onSingleTapUp( e );
    gallery.goToPreviousPoi();
    return true;
  }

  @Override
  public void onLongPress( MotionEvent e )
  {
    super.onLongPress( e );
    gallery.activity.showPoiHistory();
  }

}
