/*
 * Runnable that keeps an activity and a query string and, when run, passes that query to the
 * activity's searchWeb.
 */
package com.beltavio.android.lbs.activities;

/**
 * Runs a query on the activity when the closure is posted.
 */
class SearchWebAction
  implements Runnable
{
  final LbsActivity activity;
  final String query;

  SearchWebAction(LbsActivity activity, String query)
  {
    this.activity = activity;
    this.query = query;
  }

  @Override
public void run()
  {
    this.activity.searchWeb(this.query);
  }
}
