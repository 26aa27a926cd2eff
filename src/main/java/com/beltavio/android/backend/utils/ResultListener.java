/*
 * Callback for the request code, result code and intent an activity returns.
 */
package com.beltavio.android.backend.utils;

import android.content.Intent;

public interface ResultListener{
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
