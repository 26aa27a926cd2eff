/*
 * Touch listener on the result list that keeps the adapter's touching flag false. When a touch
 * ends or is cancelled, it schedules icon loading and a layer update through the controller that
 * resetOverlays returns.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.MotionEvent;
import android.view.View;

class ResultTouchListener implements View.OnTouchListener {
   final SearchResultAdapter adapter;

   ResultTouchListener(SearchResultAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      // getAction is compared without masking, so pointer down and pointer up from extra fingers
      // match neither branch.
      int action = event.getAction();
      // A touch down (0) sets touching to false here. Up (1) and cancel (3) also clear it, and
      // they trigger a load and notify the overlay controller.
      if(action == MotionEvent.ACTION_DOWN) {
         this.adapter.touching = false;
      } else if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
         this.adapter.touching = false;
         this.adapter.scheduleLoad();
         this.adapter.activity.resetOverlays().scheduleLayerUpdate();
      }

      // Returning false leaves the event to the list view's own scrolling and click handling.
      return false;
   }
}
