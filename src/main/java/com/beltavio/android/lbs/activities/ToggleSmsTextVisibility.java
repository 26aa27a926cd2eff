/*
 * Click listener that swaps which of two text views is visible, based on the expanded view's
 * current visibility; the activity reference is held but not read here.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.TextView;

/**
 * Toggles between an expanded and a collapsed text view.
 */
class ToggleSmsTextVisibility
  implements View.OnClickListener
{
  final Emergency activity;
  final TextView expandableView;
  final TextView collapsedView;

  ToggleSmsTextVisibility(Emergency activity, TextView expandableView, TextView collapsedView)
  {
    this.activity = activity;
    this.expandableView = expandableView;
    this.collapsedView = collapsedView;
  }
  
  public void onClick(View view)
  {
    // Swap which of the two views is shown
    boolean expanded = this.expandableView.getVisibility() == View.VISIBLE;
    // Exactly one of the two views is shown after each click.
    this.expandableView.setVisibility(expanded ? View.GONE : View.VISIBLE);
    // An expanded view that is INVISIBLE rather than GONE counts as collapsed, so the click
    // expands it.
    this.collapsedView.setVisibility(expanded ? View.VISIBLE : View.GONE);
  }
}
