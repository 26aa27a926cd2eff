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

  ToggleSmsTextVisibility(Emergency paramEmergency, TextView paramTextView1, TextView paramTextView2)
  {
    this.activity = paramEmergency;
    this.expandableView = paramTextView1;
    this.collapsedView = paramTextView2;
  }
  
  public void onClick(View paramView)
  {
    // Swap which of the two views is shown
    boolean bool = this.expandableView.getVisibility() == 0;
    // 0 is VISIBLE and 8 is GONE, so exactly one of the two views is shown after each click.
    this.expandableView.setVisibility(bool ? 8 : 0);
    this.collapsedView.setVisibility(bool ? 0 : 8);
  }
}
