package com.beltavio.android.lbs.views.layers.interaction;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.ArrayList;

class SearchResultAdapter$4 implements Runnable {
   final SearchResultAdapter adapter;

   SearchResultAdapter$4(SearchResultAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public void run() {
      for(ObjectOfInterest poi : new ArrayList<ObjectOfInterest>(this.adapter.items)) {
         poi.setBitmap(poi.getIcon());
      }

   }
}
