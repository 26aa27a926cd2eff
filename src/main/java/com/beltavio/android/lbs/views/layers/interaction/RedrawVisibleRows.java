/*
 * Runnable that rebinds the list rows for adapter positions rangeStart through rangeEnd inclusive,
 * so each row's view is rebuilt from current data. It reads the list view and the scrolling and
 * touching flags under the adapter's imageLoader lock, which ResultScrollListener also takes. It
 * stops early when the list is not active, the user scrolls or touches, or a row is off screen,
 * and clears the loader's redrawPending flag in that case.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.util.Log;
import android.view.View;

import com.beltavio.android.lbs.views.LbsViewController;

class RedrawVisibleRows implements Runnable {
   final AsyncIconLoader loader;
   final int rangeStart;
   final int rangeEnd;

   RedrawVisibleRows(AsyncIconLoader loader, int rangeStart, int rangeEnd) {
      this.loader = loader;
      this.rangeStart = rangeStart;
      this.rangeEnd = rangeEnd;
   }

   @Override
   public void run() {
      LbsViewController poiController = this.loader.adapter.activity.resetOverlays();
      View recycledItemView = null;

      for(int idx = this.rangeStart; idx <= this.rangeEnd; ++idx) {
         synchronized(this.loader.adapter.imageLoader) {
            // Checked again for every row, so switching list mode or the filter menu mid-loop
            // stops the refresh; a null controller counts as inactive.
            boolean isActive = poiController != null && (poiController.isListModeActive(false) || poiController.isFilterMenuVisible());
            // Turns an adapter position into a child index: with first visible position 10,
            // position 12 is child 2.
            int viewPosition = idx - this.loader.adapter.listView.getFirstVisiblePosition();
            recycledItemView = null;
            if(viewPosition >= 0 && viewPosition < this.loader.adapter.listView.getChildCount()) {
               recycledItemView = this.loader.adapter.listView.getChildAt(viewPosition);
            }
            // Stops at the first row that is off screen, or when the list is hidden or in use. It
            // clears redrawPending so the loader can request a redraw again. Note that
            // recycledItemView is null if the current index is out of range.
            if(recycledItemView == null || !isActive || this.loader.adapter.scrolling || this.loader.adapter.touching) {
               this.loader.redrawPending = false;
               return;
            }
         }

         try {
            // The returned view is ignored. Binding into the existing child view updates it in
            // place.
            this.loader.adapter.getView(idx, recycledItemView, this.loader.adapter.listView);
            Log.d(SearchResultAdapter.TAG, "Refreshing visible list item " + idx);
         } catch (Exception e) {
            Log.d(SearchResultAdapter.TAG, "Not updating recycled list item " + idx);
         }
      }

   }
}
