/*
 * Runnable that keeps an activity and a query string and, when run, passes that query to the
 * activity's searchWikipedia.
 */
package com.beltavio.android.lbs.activities;

/**
 * Starts a search on the activity when the closure is posted.
 */
class SearchWikipediaAction
  implements Runnable
{
  final LbsActivity activity;
  final String query;

  SearchWikipediaAction(LbsActivity activity, String query)
  {
    this.activity = activity;
    this.query = query;
  }

  @Override
public void run()
  {
    this.activity.searchWikipedia(this.query);
  }
}
