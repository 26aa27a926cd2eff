/*
 * Scroll listener that stores in the adapter whether the result list is scrolling. It asks the
 * adapter to schedule icon loading on every scroll state change.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.widget.AbsListView;

class ResultScrollListener implements AbsListView.OnScrollListener {
   final SearchResultAdapter adapter;

   ResultScrollListener(SearchResultAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
      // Uses the imageLoader lock, the same lock RedrawVisibleRows holds while it reads scrolling.
      synchronized(this.adapter.imageLoader) {
         // Any state other than idle (0) counts as scrolling.
         this.adapter.scrolling = scrollState != SCROLL_STATE_IDLE;
         this.adapter.scheduleLoad();
      }
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
   }
}
