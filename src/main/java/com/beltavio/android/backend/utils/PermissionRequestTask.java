/*
 * Holds one permission request: the activity, the permission string, the request code and optional
 * rationale texts. When run, it either shows a two-button dialog whose listeners read these fields
 * back from this task, or calls requestPermissions at once. Either way the result goes to the
 * activity's onRequestPermissionsResult, tagged with requestCode.
 */
package com.beltavio.android.backend.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.ActivityCompat;

import com.beltavio.android.backend.StringResources;

/**
 * Shows a rationale dialog when a title or message exists, otherwise requests the permission
 * directly. Must run on the UI thread since it shows a dialog.
 */
final class PermissionRequestTask implements Runnable {
    final String title;
    final String message;
    final Activity activity;
    final String permission;
    final int requestCode;

    PermissionRequestTask(String title, String message, Activity activity, String permission, int requestCode) {
        this.title = title;
        this.message = message;
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        // Either one being non-null is enough to show the dialog; the other may be null.
        if (this.title != null || this.message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(this.title);
            builder.setMessage(this.message);

            String yes = AppHelper.getStringRes(StringResources.turn_on);
            // Both listeners get this task rather than copies of its fields, so they use exactly
            // the permission and code held here.
            builder.setPositiveButton(yes,new PermissionConfirmListener(this));

            String no = AppHelper.getStringRes( StringResources.cancel);
            builder.setNegativeButton(no,new PermissionCancelListener(this));

            Dialog dialog = builder.create();
            dialog.show();
        } else {
            // Without any rationale text, the system prompt comes straight away.
            ActivityCompat.requestPermissions(this.activity, new String[]{this.permission}, this.requestCode);
        }
    }
}
