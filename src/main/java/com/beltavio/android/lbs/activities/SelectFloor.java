/*
 * Holds a BimControl and a Floor fixed at construction; run passes that floor to setSelectedFloor,
 * so the floor chosen is the one the caller supplied, not any state read at run time.
 */
package com.beltavio.android.lbs.activities;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.model.ips.Floor;

/**
 * Selects the floor on the control when posted, so that the selection happens on the thread that
 * runs it.
 */
class SelectFloor
  implements Runnable
{
  final LbsActivity activity;
  final BimControl control;
  final Floor model;

  SelectFloor(LbsActivity activity, BimControl control, Floor model)
  {
    this.activity = activity;
    this.control = control;
    this.model = model;
  }

  @Override
public void run()
  {
    this.control.setSelectedFloor(this.model);
  }
}
