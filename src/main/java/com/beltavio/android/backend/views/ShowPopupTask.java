/*
 * Runnable that puts one PopupView, fixed at construction, into the controller's status bar layer
 * and schedules a redraw, so each popup shown needs its own task.
 */
package com.beltavio.android.backend.views;

import com.beltavio.android.backend.views.layers.interaction.PopupView;

class ShowPopupTask implements Runnable {
   final BELTAVIONavigationViewController controller;
   final PopupView popup;

   ShowPopupTask(BELTAVIONavigationViewController controller, PopupView popup) {
      this.controller = controller;
      this.popup = popup;
   }

   @Override
   public void run() {
      // Runs as a posted task, and the redraw is requested after the popup is set so the next
      // frame shows it.
      this.controller.statusBarLayer.showPopup(this.popup);
      this.controller.postInvalidate();
   }
}
