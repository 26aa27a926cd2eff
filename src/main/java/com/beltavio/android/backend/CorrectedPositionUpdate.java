/*
 * Runnable that hands one corrected UTM position, fixed at construction, to the onPositionUpdate
 * method of the activity held by its ManualCorrectionTask.
 */
package com.beltavio.android.backend;

import at.ixdavan.bauinf.utils.UtmCoordinate;

class CorrectedPositionUpdate
  implements Runnable
{
  final ManualCorrectionTask correctionAction;
  final UtmCoordinate position;

  CorrectedPositionUpdate(ManualCorrectionTask correctionAction, UtmCoordinate position)
  {
    this.correctionAction = correctionAction;
    this.position = position;
  }
  
  public void run()
  {
    correctionAction.activity.onPositionUpdate(position);
  }
}
