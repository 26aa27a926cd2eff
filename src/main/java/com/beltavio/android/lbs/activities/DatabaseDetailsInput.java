/*
 * Shows a screen where the user enters a label and an icon for a local user database, either to
 * create a new one or to edit an existing one. onCreate reads the label and file-path extras into
 * databaseLabel, databaseFile and isNewDatabase, and initViews then wires the close, label, icon,
 * save and delete controls from those fields. Tapping the icon goes through a camera-permission
 * check and an activity-for-result call, and onActivityResult scales the returned image into
 * iconBitmap. Save hands iconBitmap to DatabaseManager. The overridden finish sends closing
 * through setResultAndFinish, so the caller receives the file path and an OK or canceled code.
 */
package com.beltavio.android.lbs.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ResultListener;
import com.beltavio.android.lbs.DimenRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.RawRes;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseDetailsInput extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = DatabaseDetailsInput.class.getSimpleName();

    /**
     * Request codes come from AppHelper.nextId, and the callbacks below compare against them to
     * tell permission and picker results apart.
     */
    private static final int cameraPermissionRequestCode = AppHelper.nextId();
    public static final int resultRequestCode = AppHelper.nextId();
    public static final int pickImageRequestCode = AppHelper.nextId();
    TextView labelText = null;

    /**
     * The same file-path key is read from the incoming intent and written into the result intent
     * by setResultAndFinish.
     */
    public static final String labelExtraKey = "db_modify_gui_label_key";
    public static final String filePathExtraKey = "db_modify_filepath_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Layouts.db_details_layout);

        Intent myIntent = getIntent(); // gets the previously created intent
        // Must run before initViews, which uses databaseFile and isNewDatabase to pick the icon
        // source, the save branch and the delete button state.
        readIntentExtras(myIntent.getStringExtra(labelExtraKey), myIntent.getStringExtra(filePathExtraKey));

        initViews();
    }

    private void readIntentExtras(String label, String filePathExtra) {
        databaseLabel = label;
        // A missing path extra means no database exists yet, so the screen runs in create mode.
        databaseFile = filePathExtra != null ? new File(filePathExtra) : null;

        isNewDatabase = databaseFile == null;
    }

    private void initViews() {

        findViewById(ViewIds.btnCloseFrame).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        setResultAndFinish(false);
                    }
                });

        TextView labelTitle = (TextView) findViewById(ViewIds.labelTitle);
        labelText = (TextView) findViewById(ViewIds.label);
        String label = "";

            // With no label extra the field starts empty, and the dialog then shows the default
            // name as its hint.
            if (databaseLabel != null) {
                label = databaseLabel;
            }

        setupLabelEditing(labelTitle, labelText, label, AppHelper.getStringRes(ResourceIds.default_empty_user_db_name));


        View iconTitle = findViewById(ViewIds.iconTitle);
        iconView = (ImageView) findViewById(ViewIds.icon);
        // Stored in static fields because onActivityResult later scales picked images to
        // iconHeight.
        iconHeight = (int) AppHelper.getDimensionRes(DimenRes.product_icon_height);
        iconWidth = (int) AppHelper.getDimensionRes(DimenRes.product_icon_width);

        // An existing database shows its cached icon, looked up by file name, while a new one
        // starts from the bundled default drawable sized to the icon dimensions.
        if(databaseFile != null) {
            iconBitmap = AppHelper.getCachedAppIcon(databaseFile.getName());
        } else {
            iconBitmap = AppHelper.getResourceBitmap(DrawableRes.default_user_created_db_icon, iconWidth, iconHeight);
        }

        iconView.setImageBitmap(iconBitmap);

        View.OnClickListener takePictureListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Passing null lets startImagePicker decide between camera and non-camera picking
                // from the permission state.
                startImagePicker(null);
            }
        };

        iconView.setOnClickListener(takePictureListener);

        iconTitle.setOnClickListener(takePictureListener);

        findViewById(ViewIds.saveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String labelValue = labelText.getText().toString();
                // An empty label is never saved; it falls back to the default database name
                // string.
                if ((labelValue == null) || labelValue.isEmpty()) {
                    labelValue = AppHelper.getStringRes(ResourceIds.default_empty_user_db_name);

                }

                // A new database is built from the raw template stream. createLocalUserDb's
                // returned file decides success: null gives RESULT_CANCELED below. For an existing
                // database the file stays set, so OK is reported.
                if (isNewDatabase) {
                    InputStream deflatedSchemaStream = AppHelper.openRawResource(RawRes.empty_user_db_template_h2_db);
                    databaseFile = DatabaseManager.createLocalUserDb(deflatedSchemaStream, labelValue, iconBitmap);
                } else {
                    DatabaseManager.updateDbAppInfo(databaseFile, labelValue, labelValue, iconBitmap);
                }

                setResultAndFinish(databaseFile != null);
            }
        });

        View deleteButton = findViewById(ViewIds.deleteButton);
        // A new database has nothing to delete, so the button gets no listener and is hidden
        // below.
        deleteButton.setOnClickListener(
                isNewDatabase ? null :
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // Only a successful delete closes the screen with OK; on failure
                                // the user stays on this screen.
                                DatabaseManager.confirmDeleteApp(new ResultListener() {
                                    @Override
                                    public void onSuccess() {
                                        setResultAndFinish(true);
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                }, databaseLabel, databaseFile , DatabaseDetailsInput.this);
                            }
                        }
        );

        deleteButton.setVisibility(isNewDatabase ? View.GONE : View.VISIBLE);

    }

    /**
     * Routing finish through setResultAndFinish makes back presses and other finish calls return a
     * canceled result that still carries the file path.
     */
    @Override
    public void finish() {
        setResultAndFinish(false);
    }

    /**
     * useCamera works as three states. Null first checks CAMERA permission, which is assumed
     * granted below API 23. If the check reports false, nothing starts here, and
     * onRequestPermissionsResult restarts the picker with true or false.
     */
    public void startImagePicker(Boolean useCamera) {
        if (useCamera == null) {
            boolean ok = Build.VERSION.SDK_INT >= 23 ?
                    AppHelper.checkPermission(DatabaseDetailsInput.this, Manifest.permission.CAMERA, true,
                            cameraPermissionRequestCode, null) :
                    true;
            if (ok) {
                startImagePicker(ok);
            }
            return;
        }

        if (useCamera) {
            photoFile = null;
        }

        Intent mainCaptureIntent = AppHelper.createImageCaptureIntent(useCamera, true, this, getString(ResourceIds.pick_an_image), photoFile);

        startActivityForResult(mainCaptureIntent, pickImageRequestCode);
    }

    /**
     * The absolute path is added whenever a file is known, so a caller also learns the path of a
     * newly created database.
     */
    private void setResultAndFinish(boolean success) {
        Intent intent = new Intent();

        if(databaseFile != null) {
            intent.putExtra(filePathExtraKey, databaseFile.getAbsolutePath());
        }

        setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        // Calls super.finish, because this.finish is overridden to call back into this method and
        // would recurse.
        super.finish();
    }

    public static int iconHeight;
    public static int iconWidth;

    private ImageView iconView = null;
    Bitmap iconBitmap = null;

    private File photoFile = null;

    public static final boolean enabled = true;

    /**
     * The read-only label is styled with an EditText background on API 16 and later, and it is
     * made non-focusable so a tap opens the edit dialog instead of the keyboard. Both the title
     * and the value open the dialog, using the title text as its heading.
     */
    private void setupLabelEditing(final TextView labelTitleView, final TextView labelView, final String label, final String defaultName) {

        int labelMargin = AppHelper.dpToPx(5);
        setViewMargins(labelTitleView,0,0,0,labelMargin);
        setViewMargins(labelView,0,0,0,labelMargin);

        if (Build.VERSION.SDK_INT >= 16)
             labelView.setBackground(new EditText(this).getBackground());

        labelView.setText(label);

        labelView.setFocusable(false);

        View.OnClickListener onClickEvent = new View.OnClickListener() {
            public void onClick(View v) {
                showEditLabelDialog(labelTitleView.getText().toString(), labelView, defaultName);
            }
        };

        labelTitleView.setOnClickListener(onClickEvent);
        labelView.setOnClickListener(onClickEvent);
    }

    private void setViewMargins(View view, int start, int top, int end, int bottom) {
        // The cast assumes the parent layout gives the view margin-capable layout params. Views
        // without layout params are left unchanged.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)
                view.getLayoutParams();
        if (marginLayoutParams != null)
            marginLayoutParams.setMargins(start, top, end, bottom);
    }

    String databaseLabel = null;
    File databaseFile = null;
    boolean isNewDatabase = false;

    /**
     * Edits the label in a modal dialog prefilled with the current text. OK writes the input back
     * to labelView, or the placeholder when the input is empty. Cancel leaves labelView unchanged.
     */
    final void showEditLabelDialog(String title, final TextView labelView, final String placeholder) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title + " ?");

        LayoutInflater li = getLayoutInflater();
        View inputTextlayout = li.inflate(Layouts.input_text_layout, null);
        final EditText inputText = (EditText) inputTextlayout.findViewById(ViewIds.inputText);
        inputText.setHint(placeholder);
        String label = labelView.getText().toString();
        boolean emptyLabel = label == null || label.isEmpty();
        inputText.setText(label);
        if(emptyLabel)
            inputText.selectAll();

        alertDialogBuilder.setView(inputTextlayout);

        inputTextlayout.findViewById(ViewIds.clearInputText).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        inputText.setText("");
                    }
                });

        alertDialogBuilder.setPositiveButton(
                AppHelper.getStringRes(ResourceIds.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String editTextVal = inputText.getText().toString();
                        if (editTextVal == null || editTextVal.isEmpty()) {
                            editTextVal = placeholder;
                        }

                        labelView
                                .setText(editTextVal);
                    }
                });

        alertDialogBuilder.setNegativeButton(
                AppHelper.getStringRes(ResourceIds.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // Focus and the soft-input mode are set before show so the keyboard opens together with
        // the dialog.
        inputText.requestFocus();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and canceled picks leave the icon as it is.
        if((requestCode == pickImageRequestCode) && (resultCode == Activity.RESULT_OK )) {

            Bundle intentExtras = null;

            if (data != null)
                intentExtras = data.getExtras();

            Bitmap thumbnail = null;

            // Some image sources return a small bitmap under the "data" extra. When one is
            // present, no URI is read.
            if (intentExtras != null) {
                thumbnail = (Bitmap) intentExtras.get("data");
            }

            if (thumbnail == null) {

                if (photoFile != null) {
                    photoFile = AppHelper.fixPictureRotation(photoFile);
                }

                Uri imageFileURI = photoFile == null ? null : Uri.fromFile(photoFile);

                Uri imageDataURI = data == null ? null : data.getData();

                // A content URI returned by the picker takes precedence over the photo file URI.
                Uri imageUri = imageDataURI == null ? imageFileURI : imageDataURI;

                if (imageUri != null) {
                    InputStream stream = null;
                    try {
                        stream = getContentResolver().openInputStream(
                                imageUri);

                        Bitmap bitmap = BitmapFactory.decodeStream(stream);

                        // decodeStream returns null when the picked data is not a decodable image
                        if (bitmap != null) {
                            int bitmapHeight = bitmap.getHeight();
                            int bitmapWidth = bitmap.getWidth();

                            // Height is fixed to iconHeight and width keeps the aspect ratio. For
                            // iconHeight 100 and a 400x200 (width x height) image: 200/400 = 0.5,
                            // and 100/0.5 gives a width of 200, so the result is 200x100. The
                            // check rules out division by zero.
                            if(bitmapHeight > 0 && bitmapWidth > 0)
                                thumbnail = Bitmap.createScaledBitmap(bitmap, (int)(iconHeight/((float)bitmapHeight/bitmapWidth)), iconHeight, false);
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // If nothing could be decoded, the previous icon stays shown and stays the one that
            // will be saved.
            if (thumbnail != null) {
                iconBitmap = thumbnail;
                iconView.setImageBitmap(iconBitmap);
            }
        }
    }

    //call-back from AppHelper.checkPermission with application specific onRequestPermissionResult () request code.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A grant opens the camera-capable picker and a denial falls back to the non-camera
        // picker, so the user can still choose an image either way. Other request codes are
        // ignored.
        if (requestCode == cameraPermissionRequestCode) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startImagePicker(true);//with proper permissions from user the imagePicker can be started
            } else {
                startImagePicker(false);
            }
            return;
        }

    }
}
