/*
 * Runnable that refreshes the loader's adapter when the controller returned by resetOverlays
 * reports list mode or a visible filter menu.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import com.beltavio.android.lbs.views.LbsViewController;

class NotifyIfListShown implements Runnable {
   final AsyncIconLoader loader;

   NotifyIfListShown(AsyncIconLoader loader) {
      this.loader = loader;
   }

   @Override
   public void run() {
      LbsViewController poiController = this.loader.adapter.activity.resetOverlays();
      // A null controller leaves the adapter untouched.
      if(poiController != null && (poiController.isListModeActive(false) || poiController.isFilterMenuVisible())) {
         this.loader.adapter.notifyDataSetChanged();
      }

   }
}
