package com.beltavio.android.lbs.activities;

/**
 * Runs a query on the activity when the closure is posted.
 */
class BClosure5
  implements Runnable
{
  final LbsActivity activity;
  final String query;

  BClosure5(LbsActivity activity, String query)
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
