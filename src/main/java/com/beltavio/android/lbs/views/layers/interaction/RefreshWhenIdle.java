/*
 * Runnable that refreshes the adapter's visible range only while the list is neither scrolling nor
 * touched. It then sets updateHandler to null whether or not it refreshed.
 */
package com.beltavio.android.lbs.views.layers.interaction;

class RefreshWhenIdle implements Runnable {
   final SearchResultAdapter adapter;

   RefreshWhenIdle(SearchResultAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public void run() {
      // Refreshes only if the list is still idle when the delay expires.
      if(!this.adapter.scrolling && !this.adapter.touching) {
         this.adapter.refreshVisibleRange();
      }

      // Clearing the handler lets scheduleLoad post again.
      this.adapter.updateHandler = null;
   }
}
