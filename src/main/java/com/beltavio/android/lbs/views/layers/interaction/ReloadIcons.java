/*
 * Runnable that sets every result POI's bitmap from that POI's own icon.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.ArrayList;

class ReloadIcons implements Runnable {
   final SearchResultAdapter adapter;

   ReloadIcons(SearchResultAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public void run() {
      // Iterates over a copy of items, so changes to the adapter's list during the loop cannot
      // break the iteration.
      for(ObjectOfInterest poi : new ArrayList<ObjectOfInterest>(this.adapter.items)) {
         poi.setBitmap(poi.getIcon());
      }

   }
}
