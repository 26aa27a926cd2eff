package com.beltavio.android.backend;

import at.ixdavan.bauinf.utils.UtmCoordinate;

/**
 * Sends a corrected position to the activity on the UI thread.
 */
class CorrectedPositionUpdate
  implements Runnable
{
  final BClosure3 correctionAction;
  final UtmCoordinate position;

  CorrectedPositionUpdate(BClosure3 paramBClosure3, UtmCoordinate paramUtmCoordinate)
  {
    correctionAction = paramBClosure3;
    position = paramUtmCoordinate;
  }
  
  public void run()
  {
    correctionAction.activity.onPositionUpdate(position);
  }
}
