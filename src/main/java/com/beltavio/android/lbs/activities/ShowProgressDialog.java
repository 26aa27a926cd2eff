/*
 * Keeps one dialog in the static FormSpaceManagement.dialog and its title, details, progressBar
 * and statusImage views on the FormSpaceManagement instance. The build path creates those views,
 * and the update path only writes into them, so an update relies on a dialog built by an earlier
 * call. Buttons are attached only while building, chosen from finished, success, canShare and
 * showCancel. Each button listener receives this runnable so that it can reach the management.
 */
package com.beltavio.android.lbs.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.ResourceIds;

/**
 * Runs on the UI thread. Null title and details close the dialog; if one is already showing, new
 * text is appended to it; otherwise a new dialog is built.
 */
class ShowProgressDialog implements Runnable {
    /**
     * Owns the views and flags read here and is the Context for every new view.
     */
    final FormSpaceManagement management;
    final String detailsText;
    final String titleText;
    /**
     * Read only when building: when true the spinner is hidden and OK, plus Share if allowed, are
     * added.
     */
    final boolean finished;
    /**
     * Has three states: true shows the correct icon, false the wrong icon, and null hides the
     * status image.
     */
    final Boolean success;
    /**
     * Read only when building: it adds Cancel and shows the spinner, overriding the icon state set
     * by the finished branch.
     */
    final boolean showCancel;

    ShowProgressDialog(FormSpaceManagement management, String details, String title, boolean finished, Boolean success, boolean showCancel) {
        this.management = management;
        detailsText = details;
        titleText = title;
        this.finished = finished;
        this.success = success;
        this.showCancel = showCancel;
    }

    @Override
    public void run() {
        try {
            // An open dialog is reused only for progress; showSyncDialog dismisses it first so a
            // finished dialog is rebuilt with buttons.
            if ((detailsText == null && titleText == null)
                    || (FormSpaceManagement.dialog != null && FormSpaceManagement.dialog.isShowing())) {
                // The both-null test is checked first, so a close request dismisses the dialog
                // even while one is showing.
                if (titleText == null && detailsText == null) {
                    if (FormSpaceManagement.dialog != null && FormSpaceManagement.dialog.isShowing()) {
                        FormSpaceManagement.dialog.dismiss();
                    }

                    // Cleared even when the dialog was not showing, so the next call with text
                    // builds a new dialog.
                    FormSpaceManagement.dialog = null;
                } else {
                    // Keep only the last lines of the log, prefixed by an ellipsis if shortened
                    String detailsLogAppend = "";
                    // Splits the text currently shown, which already holds the lines kept earlier
                    // plus the last message, so the window moves forward on every update.
                    String[] detailLines = management.detailsView.getText().toString().split("\n");
                    // Example: with 6 lines, "..." plus lines 2–6 are kept; with 3 lines all are
                    // kept and no ellipsis is added, though at exactly 4 lines the ellipsis
                    // appears.
                    if (detailLines.length >= 4) {
                        detailsLogAppend = "" + "...\n";
                    }

                    // i counts down, so lines are appended oldest first; with 3 lines, i = 3, 2, 1
                    // selects indices 0, 1, 2.
                    for (int i = Math.min(5, detailLines.length); i > 0; --i) {
                        detailsLogAppend = detailsLogAppend + detailLines[detailLines.length - i] + "\n";
                    }

                    // The new text is set as plain text, so HTML in later progress messages shows
                    // as raw tags.
                    detailsLogAppend = detailsLogAppend + detailsText.trim();
                    management.detailsView.setText(detailsLogAppend);
                    // postInvalidate asks for a redraw and may be called from any thread.
                    management.detailsView.postInvalidate();
                    // The title is replaced, not appended; a null title here shows an empty title.
                    management.titleView.setText(titleText);
                    management.titleView.postInvalidate();
                }
            } else {
                // -2 is WRAP_CONTENT; the same params object, with 10dp margins, is shared by
                // every child view.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                // 10dp converted to pixels for the screen density.
                int margin = AppHelper.dpToPx(10);
                params.setMargins(margin, margin, margin, margin);
                LinearLayout mainLayout = new LinearLayout(management);
                // 0 is horizontal, so the icon sits to the left of the texts.
                mainLayout.setOrientation(0);
                mainLayout.setLayoutParams(params);
                // The new spinner and status image are stored on management, replacing the views
                // of any earlier dialog, so later updates act on this dialog's views.
                management.progressBar = new ProgressBar(management);
                management.progressBar.setMinimumWidth(FormSpaceManagement.iconWidth);
                // Both calls set the minimum width; the second overwrites the first with
                // iconHeight.
                management.progressBar.setMinimumWidth(FormSpaceManagement.iconHeight);
                management.progressBar.setIndeterminate(true);
                // 8 is GONE; only the finished or showCancel branches below make the bar or image
                // visible.
                management.progressBar.setVisibility(8);
                management.progressBar.setLayoutParams(params);
                mainLayout.addView(management.progressBar);
                management.statusImage = new ImageView(management);
                management.statusImage.setVisibility(8);
                management.statusImage.setLayoutParams(params);
                mainLayout.addView(management.statusImage);
                LinearLayout detailsLayout = new LinearLayout(management);
                // 1 is vertical: the title sits above the details.
                detailsLayout.setOrientation(1);
                detailsLayout.setLayoutParams(params);
                mainLayout.addView(detailsLayout);
                management.titleView = new TextView(management);
                management.titleView.setLayoutParams(params);
                // Only the first title and details go through setHtmlText; the update path uses
                // plain setText.
                management.setHtmlText(management.titleView, titleText);
                detailsLayout.addView(management.titleView);
                management.detailsView = new TextView(management);
                management.detailsView.setLayoutParams(params);
                management.detailsView.setTextIsSelectable(true);
                management.detailsView.setLinksClickable(true);
                // Lets the HTML links in the details respond to taps.
                management.detailsView.setMovementMethod(LinkMovementMethod.getInstance());
                management.setHtmlText(management.detailsView, detailsText);
                detailsLayout.addView(management.detailsView);
                AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder((Context) management);
                // The dialog title is the space title; titleText goes into the inner title view
                // instead.
                builder.setTitle(management.spaceTitle);
                builder.setView(mainLayout);
                // Kept in the static field so that later calls can find, update or dismiss this
                // dialog.
                FormSpaceManagement.dialog = builder.create();
                // Not cancelable, so only a button closes it.
                FormSpaceManagement.dialog.setCancelable(false);
                if (finished) {
                    management.progressBar.setVisibility(8);
                    // With finished set and success null, neither icon nor spinner is visible,
                    // leaving only the texts and buttons.
                    if (success != null) {
                        management.statusImage.setImageBitmap(AppHelper.getResourceBitmap(
                                success.booleanValue() ? DrawableRes.correct : DrawableRes.wrong,
                                FormSpaceManagement.iconWidth,
                                FormSpaceManagement.iconHeight));
                        // 0 is VISIBLE: a success or failure icon replaces the progress bar.
                        management.statusImage.setVisibility(0);
                    } else {
                        management.statusImage.setVisibility(8);
                    }

                    // -1, -3 and -2 are the positive, neutral and negative button slots.
                    FormSpaceManagement.dialog.setButton(-1, AppHelper.getStringRes(ResourceIds.ok),
                            new ProgressDialogOkListener(this));
                    // Share is offered only when the management's canShare flag is set at build
                    // time.
                    if (management.canShare) {
                        FormSpaceManagement.dialog.setButton(-3,
                                AppHelper.getStringRes(ResourceIds.ua_notification_button_share),
                                new ProgressDialogShareListener(this));
                    }
                }

                // Example: finished true, success true and showCancel true end with the spinner
                // visible, the check icon hidden, and OK, Share if allowed, and Cancel buttons.
                if (showCancel) {
                    // The progress state shows the spinner in place of the status icon.
                    management.progressBar.setVisibility(0);
                    management.statusImage.setVisibility(8);
                    FormSpaceManagement.dialog.setButton(-2, AppHelper.getStringRes(ResourceIds.button_cancel),
                            new ProgressDialogCancelListener(this));
                }

                // From here isShowing is true, so later calls with text take the update path.
                FormSpaceManagement.dialog.show();
            }
        } catch (Exception e) {
            // Any failure is only logged, so the dialog may simply not appear.
            Log.e(FormSpaceManagement.logTag, String.valueOf(e.getMessage()));
        }

    }
}
