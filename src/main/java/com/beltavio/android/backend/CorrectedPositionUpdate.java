package com.beltavio.android.backend;

import at.ixdavan.bauinf.utils.UtmCoordinate;

/**
 * Sends a corrected position to the activity on the UI thread.
 */
class CorrectedPositionUpdate
  implements Runnable
{
  final ManualCorrectionTask correctionAction;
  final UtmCoordinate position;

  CorrectedPositionUpdate(ManualCorrectionTask paramBClosure3, UtmCoordinate paramUtmCoordinate)
  {
    correctionAction = paramBClosure3;
    position = paramUtmCoordinate;
  }
  
  public void run()
  {
    correctionAction.activity.onPositionUpdate(position);
  }
}
