/*
 * Stand-in for zxing's CaptureActivity (the Barcode Scanner camera screen,
 * com.google.zxing.client.android): not served on Maven Central (zxing-android-embedded has only
 * com.journeyapps.barcodescanner.CaptureActivity). The camera scanner is a device and is not
 * rebuilt: without a camera this screen scans nothing and returns RESULT_CANCELED. A result of a
 * scan is the intent extra "SCAN_RESULT" (and "SCAN_RESULT_FORMAT"), as the callers read it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always returns RESULT_CANCELED at once; zxing's CaptureActivity opens the camera and
        // returns RESULT_OK with the scanned text after a scan.
        setResult(RESULT_CANCELED);
        finish();
    }
}
