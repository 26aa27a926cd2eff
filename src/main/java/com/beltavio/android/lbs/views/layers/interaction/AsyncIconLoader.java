/*
 * Fills in POI icons on a background thread for the rows of SearchResultAdapter, working from a
 * snapshot list that the adapter replaces under this object's lock. A cursor walks the snapshot,
 * loading visible rows at once and pausing before invisible ones, and when it reaches the last
 * visible row it posts a redraw of that range to the UI thread. The adapter's getView,
 * refreshVisibleRange and updatePois share the index sets, the visible range and the redraw flag
 * with this thread, and wake it with notifyAll. Once every index counts as loaded, or the list is
 * not shown, the thread waits until notified and then starts over with the current snapshot.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.graphics.Bitmap;
import android.util.Log;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AsyncIconLoader implements Runnable {
   private final int START_INDEX;
   /**
    * Longest pause before an invisible row; any notifyAll on this object cuts it short.
    */
   private final int WAIT_TIMEOUT_MS;
   /**
    * Indices that count as done. The loader adds only invisible rows; visible rows enter only
    * through the adapter's getView. A cycle ends when this set is as large as the snapshot.
    */
   Set<Integer> loadedIndices;
   private Set<Integer> pendingIndices;
   /**
    * POIs whose getIcon returned null; they are not fetched again until updatePois clears the set.
    */
   protected Set<ObjectOfInterest> pendingIcons;
   int firstVisible;
   int lastVisible;
   private int nextIndex;
   List<ObjectOfInterest> items;
   /**
    * Set once a redraw of the visible range has been posted, so no second one follows until a
    * range change, a row coming into view or getView clears it.
    */
   boolean redrawPending;
   Runnable dataChangedRunnable;
   final SearchResultAdapter adapter;

   AsyncIconLoader(SearchResultAdapter adapter) {
      this.adapter = adapter;
      this.pendingIcons = new HashSet<ObjectOfInterest>();
      this.items = new ArrayList<ObjectOfInterest>();
      this.START_INDEX = 0;
      this.WAIT_TIMEOUT_MS = 300;
      this.loadedIndices = new HashSet<Integer>();
      this.pendingIndices = new HashSet<Integer>();
      this.firstVisible = 0;
      this.lastVisible = this.firstVisible;
      this.nextIndex = this.firstVisible;
      this.redrawPending = false;
      this.dataChangedRunnable = new NotifyIfListShown(this);
   }

   private void redrawRange(int rangeStart, int rangeEnd) {
      Log.d(SearchResultAdapter.TAG, "redrawing first poi idx " + rangeStart + " to last poi idx " + rangeEnd + " from list " + this.adapter.items.toString());
      AppHelper.runOnUiThread(new RedrawVisibleRows(this, rangeStart, rangeEnd));
   }

   final void updateVisibleRange(int columnStart, int columnEnd) {
      int oldFirst = this.firstVisible;
      int oldLast = this.lastVisible;
      int itemCount = this.items.size();
      // While the adapter reports scrolling, both bounds collapse to 0, so with 10 items the range
      // becomes 0..0. Otherwise positions 3..12 over 10 items give 3..9. The fields are written
      // even when the result is empty, such as 0..-1 for an empty list.
      this.firstVisible = Math.max(this.adapter.scrolling?0:columnStart, this.START_INDEX);
      this.lastVisible = Math.min(this.adapter.scrolling?0:columnEnd, itemCount - 1);
      // Only a valid range that differs from the old one moves the cursor to its first row and
      // allows a new redraw.
      if(this.firstVisible <= this.lastVisible && (oldFirst != this.firstVisible || oldLast != this.lastVisible)) {
         Log.d(SearchResultAdapter.TAG, "New visible items " + this.firstVisible + "-" + this.lastVisible);

         synchronized(this) {
            this.nextIndex = this.firstVisible;
         }

         this.redrawPending = false;
      } else {
         Log.d(SearchResultAdapter.TAG, "No new visible items with " + columnStart + "-" + columnEnd);
      }

   }

   @Override
   public void run() {
      while(true) {
         try {
            while(true) {
               this.redrawPending = false;
               // Each cycle re-reads the controller and remembers the snapshot, so a snapshot that
               // updatePois replaces with different contents stops the loop below.
               LbsViewController poiController = this.adapter.activity.resetOverlays();
               List<ObjectOfInterest> itemCopy = this.items;
               Log.d(SearchResultAdapter.TAG, "Starting async loading of all poi icons in list.");

               while(true) {
                  loading: {
                     // Loading goes on only while the adapter has rows, the snapshot still equals
                     // the captured one and the list or filter menu is shown; otherwise control
                     // falls to the indefinite wait.
                     if(this.adapter.items != null && this.adapter.items.size() > 0 && poiController != null
                           && this.items != null && this.items.equals(itemCopy)
                           && (poiController.isListModeActive(false) || poiController.isFilterMenuVisible())) {
                        try {
                           int loadingIndex;
                           boolean isVisibleItem;
                           synchronized(this) {
                              loadingIndex = this.nextIndex;
                              // Wraps an out-of-range cursor, so index 4 over 4 items goes back to
                              // 0 and the walk keeps circling until every index counts as loaded.
                              if(loadingIndex < this.START_INDEX || loadingIndex >= this.items.size()) {
                                 this.nextIndex = this.START_INDEX;
                                 loadingIndex = this.START_INDEX;
                              }

                              isVisibleItem = loadingIndex >= this.firstVisible && loadingIndex <= this.lastVisible;
                              if(this.items == null || this.items.isEmpty()) {
                                 break loading;
                              }
                           }

                           if(this.loadedIndices.size() < this.items.size()) {
                              // An invisible row that is already done is skipped, and the cursor
                              // jumps to the first visible row not yet loaded. With rows 3..5 in
                              // view and {0,1,2,3} loaded, it moves from 0 to 4.
                              if(!isVisibleItem && this.loadedIndices.contains(loadingIndex) && this.loadedIndices.size() < this.items.size()) {
                                 Log.d(SearchResultAdapter.TAG, "Skipping already async loaded poi icon " + loadingIndex);
                                 // jump to the first visible item that is not loaded yet
                                 for(int idx = this.firstVisible; idx <= this.lastVisible; ++idx) {
                                    if(!this.loadedIndices.contains(idx)) {
                                       this.nextIndex = idx;
                                       break;
                                    }
                                 }

                                 synchronized(this) {
                                    // Steps on only if nothing else moved the cursor meanwhile, so
                                    // a jump made by the scan or by updateVisibleRange is kept.
                                    if(loadingIndex == this.nextIndex) {
                                       ++this.nextIndex;
                                    }
                                 }
                                 continue;
                              }

                              ObjectOfInterest poiObject = this.items.get(loadingIndex);
                              if(this.pendingIcons.contains(poiObject)) {
                                 if(!isVisibleItem) {
                                    this.loadedIndices.add(loadingIndex);
                                 }

                                 ++this.nextIndex;
                                 continue;
                              }

                              if(!isVisibleItem) {
                                 synchronized(this) {
                                    try {
                                       Log.d(SearchResultAdapter.TAG, "Waiting for start of async loading of invisible next poi icons in list " + loadingIndex);
                                       // Invisible rows wait so that visible ones come first;
                                       // notifyAll from refreshVisibleRange or updatePois ends the
                                       // pause early.
                                       this.wait(this.WAIT_TIMEOUT_MS);
                                    } catch (InterruptedException e) {
                                       e.printStackTrace();
                                    }
                                 }
                              }

                              if(!poiObject.hasBitmap()) {
                                 Log.d(SearchResultAdapter.TAG, "Async loading next poi icons in list " + loadingIndex);

                                 Bitmap poiIcon = poiObject.getIcon();
                                 if(poiIcon != null) {
                                    poiObject.setBitmap(poiIcon);
                                 } else {
                                    this.pendingIcons.add(poiObject);
                                 }

                                 // The visible range is read again after each fetch because the
                                 // list may have scrolled meanwhile; a row that came into view
                                 // clears the redraw flag.
                                 this.updateVisibleRange(this.adapter.listView.getFirstVisiblePosition(), this.adapter.listView.getLastVisiblePosition());
                                 isVisibleItem = loadingIndex >= this.firstVisible && loadingIndex <= this.lastVisible;
                                 this.redrawPending = isVisibleItem?false:this.redrawPending;
                              }

                              if(!isVisibleItem) {
                                 this.loadedIndices.add(loadingIndex);
                              }

                              // With rows 3..5 in view, loading 3 or 4 posts nothing, while
                              // loading 5 posts one redraw of 3..5.
                              if(isVisibleItem && !this.redrawPending && this.nextIndex >= this.lastVisible) {
                                 this.redrawPending = true;
                                 this.redrawRange(this.firstVisible, this.lastVisible);
                              }

                              synchronized(this) {
                                 if(loadingIndex == this.nextIndex) {
                                    ++this.nextIndex;
                                 }
                              }
                              continue;
                           }

                           Log.d(SearchResultAdapter.TAG, "Finished async loading of all poi icons in list.");
                        } catch (Exception e) {
                           Log.e(SearchResultAdapter.TAG, "Error in async list item loading thread", e);
                           // The cursor is not advanced here, so the next pass tries the same
                           // index again.
                           continue;
                        }
                     }
                  }

                  synchronized(this) {
                     try {
                        // Sleeps with no timeout until refreshVisibleRange or updatePois calls
                        // notifyAll; the break then starts a new cycle.
                        this.wait();
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }
                  }
                  break;
               }
            }
         } catch (Exception loadingError) {
            // Any other failure is logged and a fresh cycle begins, so the loop never returns.
            Log.e(SearchResultAdapter.TAG, "Unexpected error in async list item loading thread", loadingError);
         }
      }
   }
}
