/*
 * Runnable that clears the popup from the controller's status bar layer and schedules a redraw; it
 * holds no state beyond the controller.
 */
package com.beltavio.android.backend.views;

class HidePopupTask implements Runnable {
   final BELTAVIONavigationViewController controller;

   HidePopupTask(BELTAVIONavigationViewController controller) {
      this.controller = controller;
   }

   @Override
   public void run() {
      // Redraw is requested only after clearing, so the frame no longer contains the popup.
      this.controller.statusBarLayer.hidePopup();
      this.controller.postInvalidate();
   }
}
