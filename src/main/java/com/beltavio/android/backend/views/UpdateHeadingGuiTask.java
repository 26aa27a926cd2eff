/*
 * Runnable that calls updateSetHeadingGui on the controller's sensor condition layer and then
 * postInvalidate; it holds only the controller reference.
 */
package com.beltavio.android.backend.views;

class UpdateHeadingGuiTask implements Runnable {
   final BELTAVIONavigationViewController controller;

   UpdateHeadingGuiTask(BELTAVIONavigationViewController controller) {
      this.controller = controller;
   }

   @Override
   public void run() {
      // Refreshes the layer before asking for a redraw so the new state is drawn.
      this.controller.sensorConditionLayer.updateSetHeadingGui();
      this.controller.postInvalidate();
   }
}
