/*
 * Callback for the permissions and grant results of a permission request.
 */
package com.beltavio.android.backend.utils;

public interface ActivityResultHandler {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

}
