package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.util.QrCodeParser;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.views.LbsViewController;

/**
 * Runnable that waits on the activity's lock until notified, then, on the UI thread, shows the map
 * screen and parses the stored QR text with QrCodeParser. When a query text results, the overlays
 * are reset and the query is added as additional info. An interrupted wait is printed, and the
 * same steps still run.
 */
class ShowQrQueryOnMap
  implements Runnable
{
  final LbsActivity activity;
  final String qrText;

  ShowQrQueryOnMap(LbsActivity activity, String qrText)
  {
    this.activity = activity;
    this.qrText = qrText;
  }

  @Override
public void run()
  {
    // Blocks until the lock is notified, then shows the map and any query text from the QR code.
    synchronized (activity.lock) {
      try {
        activity.lock.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      AppHelper.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ((LbsViewController)activity.navigationView).showMapScreen();
          String queryText = QrCodeParser.parseQueryText(qrText);
          // A QR text that gives no query only shows the map.
          if (queryText != null)
            activity.resetOverlays().addAdditionalInfo(queryText, null);
        }
      });
    }
  }
}
