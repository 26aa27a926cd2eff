/*
 * Lets the user create or edit a point of interest belonging to a category. onCreate reads the
 * category and parent category ids from the launching intent and resolves them to ObjectOfInterest
 * objects, then setupViews fills and wires the screen. The name is edited through a dialog, and
 * the icon comes from a capture or pick intent whose result arrives in onActivityResult, sometimes
 * after the camera permission callback. Saving either creates a poi under parentPoi or updates the
 * existing one, and finishWithResult hands both category ids back to the caller.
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

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.DimenRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PoiDetailsInput extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Intent extra holding the id of the category being edited; finishWithResult writes it into
     * the result as well.
     */
    public static final String CATEGORY_KEY = "poi_category_to_modify_key";

    /**
     * Intent extra holding the id of the parent category, which savePoi needs when a new poi is
     * created.
     */
    public static final String PARENT_CATEGORY_KEY = "poi_category_to_modify_parent_key";

    public static final boolean ENABLED = true;

    public static final String TAG = PoiDetailsInput.class.getSimpleName();

    private static final int CAMERA_PERMISSION_REQUEST_CODE = AppHelper.nextId();

    public static final int PICK_IMAGE_REQUEST_CODE = AppHelper.nextId();

    /**
     * Set in setupViews. onActivityResult later reads the height to scale picked images.
     */
    public static int ICON_HEIGHT;

    public static int ICON_WIDTH;

    TextView nameLabel = null;

    private ImageView iconView = null;

    Bitmap iconBitmap = null;

    /**
     * Output file passed to the capture intent; onActivityResult uses its URI when the result
     * carries neither a bitmap nor a data URI.
     */
    private File imageFile = null;

    /**
     * True when no existing poi was resolved. It makes savePoi create instead of update, and it
     * hides the delete button.
     */
    private boolean creatingNew = false;

    private ObjectOfInterest parentPoi = null;

    ObjectOfInterest poi = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Layouts.poi_details_input_layout);

        Intent intent = getIntent();
        // A missing extra gives -1, and any id of 0 or less is passed on as null, meaning absent.
        int poiCategoryId = intent.getIntExtra(CATEGORY_KEY, -1);
        int parentPoiId = intent.getIntExtra(PARENT_CATEGORY_KEY, -1);

        loadPoiCategories(poiCategoryId > 0 ? poiCategoryId : null, parentPoiId > 0 ? parentPoiId : null);
        setupViews();
    }

    private void loadPoiCategories(Integer poiCategoryId, Integer poiParentCategoryId) {
        if(poiParentCategoryId != null) {
            PoiCategory parentCategory = PoiCategory.findById(poiParentCategoryId);
            parentPoi = ObjectOfInterest.forCategory(parentCategory);
        }


        if(poiCategoryId != null) {
            PoiCategory poiCategory = PoiCategory.findById(poiCategoryId);
            poi = ObjectOfInterest.forCategory(poiCategory);
        }

        // Set only after the lookup, so an id that resolves to no poi also counts as creating new.
        creatingNew = poi == null;
    }

    private void setupViews() {
        View closeButton = findViewById(ViewIds.btnCloseFrame);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(false);
            }
        });

        final TextView titleLabel = (TextView) findViewById(ViewIds.labelTitle);
        nameLabel = (TextView) findViewById(ViewIds.label);

        // A new poi starts with an empty name, and the entry string serves as the dialog hint and
        // fallback.
        String name = poi != null ? poi.getLabel() : "";
        setupEditableField(titleLabel, nameLabel, name, AppHelper.getStringRes(ResourceIds.entry));

        final View iconTitle = findViewById(ViewIds.iconTitle);
        iconView = (ImageView) findViewById(ViewIds.icon);

        // These sizes must be read before the icon is loaded here and before any image result is
        // scaled.
        ICON_HEIGHT = (int) AppHelper.getDimensionRes(DimenRes.product_icon_height);
        ICON_WIDTH = (int) AppHelper.getDimensionRes(DimenRes.product_icon_width);

        iconBitmap = poi != null ? poi.getIcon(ICON_WIDTH, ICON_HEIGHT) :
                AppHelper.getResourceBitmap(DrawableRes.poi_action_poi_info_symbol, ICON_WIDTH, ICON_HEIGHT);

        iconView.setImageBitmap(iconBitmap);

        View.OnClickListener pickImageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null means the camera permission is checked first and then a photo is
                // taken.
                pickImage(null);
            }
        };

        iconView.setOnClickListener(pickImageListener);
        iconTitle.setOnClickListener(pickImageListener);

        final View submitButton = findViewById(ViewIds.saveButton);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = nameLabel.getText().toString();
                // An empty name falls back to the entry string, so the poi is never saved without
                // a label.
                if(name == null || name.isEmpty()) {
                    name = AppHelper.getStringRes(ResourceIds.entry);
                }

                // The quoted '@' is a literal separator between the date and the time. The
                // resulting string is stored as the description.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy'@'HH:mm", Locale.getDefault());
                final String currentTimeString = simpleDateFormat.format(new Date());

                savePoi(name, currentTimeString, iconBitmap);

                // After savePoi, poi is normally non-null, so the caller gets RESULT_OK.
                finishWithResult(poi != null);
            }
        });

        final View removeButton = findViewById(ViewIds.deleteButton);
        // A new poi has nothing to delete, so it gets no listener and the button is hidden below.
        removeButton.setOnClickListener(creatingNew ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePoi();

                finishWithResult(true);
            }
        });

        removeButton.setVisibility(creatingNew ? View.GONE : View.VISIBLE);
    }

    /**
     * With null, on API 23 and above it returns early if the permission is not yet granted;
     * onRequestPermissionsResult then calls again with true or false. Otherwise it proceeds as a
     * photo request.
     */
    public void pickImage(Boolean takePhoto) {
        if(takePhoto == null) {
            boolean permissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? AppHelper.checkPermission(this, Manifest.permission.CAMERA, true, CAMERA_PERMISSION_REQUEST_CODE, null)
                    : true;

            if(!permissionGranted) {
                return;
            }
            takePhoto = true;
        }

        if(takePhoto) {
            imageFile = null;
        }


        Intent imageCaptureIntent
                = AppHelper.createImageCaptureIntent(takePhoto, true, this, getString(ResourceIds.pick_an_image), imageFile);
        startActivityForResult(imageCaptureIntent, PICK_IMAGE_REQUEST_CODE);
    }

    /**
     * Ids are attached whenever the objects exist, even on cancel. After a successful delete, poi
     * is null and only the parent id is returned.
     */
    private void finishWithResult(boolean poiWasUpdated) {
        Intent result = new Intent();

        if(poi != null) {
            result.putExtra(CATEGORY_KEY, poi.getCategory().getId());
        }

        if(parentPoi != null) {
            result.putExtra(PARENT_CATEGORY_KEY, parentPoi.getCategory().getId());
        }

        setResult(poiWasUpdated ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }

    /**
     * The content field is not focusable, so editing happens only in the dialog that opens when
     * either view is tapped.
     */
    private void setupEditableField(final TextView titleLabel, final TextView contentField, String initialValue, final String defaultValue) {
        int margin = AppHelper.dpToPx(5);

        setMargins(titleLabel, 0, 0, 0, margin);
        setMargins(contentField, 0, 0, 0, margin);

        // Gives the read-only TextView an EditText background so it looks editable. setBackground
        // needs API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            EditText textField = new EditText(this);
            contentField.setBackground(textField.getBackground());
        }
        contentField.setText(initialValue);
        contentField.setFocusable(false);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(titleLabel.getText().toString(), contentField, defaultValue);
            }
        };

        titleLabel.setOnClickListener(clickListener);
        contentField.setOnClickListener(clickListener);
    }

    /**
     * Views whose layout params are null are left untouched.
     */
    private void setMargins(View v, int l, int t, int r, int b) {
        ViewGroup.MarginLayoutParams p =
                (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        if(p != null) {
            p.setMargins(l, t, r, b);
        }
    }

    /**
     * Builds an OK/Cancel dialog that edits a copy of the field's text and writes it back only on
     * OK.
     */
    private void showEditDialog(String label, final TextView toEditTV, final String defaultValue) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(label +" ?");
        LayoutInflater inflater = this.getLayoutInflater();
        View viewlayout = inflater.inflate(Layouts.input_text_layout, null);
        final EditText toEditET = (EditText) viewlayout.findViewById(ViewIds.inputText);
        toEditET.setHint(defaultValue);

        String value = toEditTV.getText().toString();
        final boolean valueIsNull = (value == null || value.isEmpty());
        toEditET.setText(value);

        if(valueIsNull)
            toEditET.selectAll();

        alert.setView(viewlayout);

        final View clearBtn = viewlayout.findViewById(ViewIds.clearInputText);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toEditET.setText("");
            }
        });

        alert.setPositiveButton(AppHelper.getStringRes(ResourceIds.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newInput = toEditET.getText().toString();
                // Empty input becomes the default value, so the field never ends up empty after
                // OK.
                if (newInput == null || newInput.isEmpty()) {
                    newInput = defaultValue;
                }
                toEditTV.setText(newInput);
            }
        });

        alert.setNegativeButton(AppHelper.getStringRes(ResourceIds.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();
        toEditET.requestFocus();
        // Forces the soft keyboard open as soon as the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }


    /**
     * The description is used in both branches, while the icon argument is used only when
     * updating; a new poi takes iconBitmap or a 500x500 default.
     */
    private void savePoi(String title, String description, Bitmap icon) {
        if (creatingNew) {
            Bitmap defaultIcon = (iconBitmap != null) ? iconBitmap :
                    AppHelper.getResourceBitmap(DrawableRes.poi_action_poi_info_symbol, 500, 500);

            // Creation depends on parentPoi. It is set only when a positive parent id was passed
            // in.
            poi = parentPoi.createUserPoi(title, description, defaultIcon, true);
        } else {
            poi.changeLabel(title, true, false);
            poi.changeDescription(description, true, false);
            poi.changeIcon(icon, true, true);
        }
    }

    /**
     * poi is cleared only when deleteUserPoi reports success, so a failed delete keeps it for the
     * result.
     */
    final boolean deletePoi() {
        boolean deleted = false;

        if (poi != null) {
            if ((deleted = poi.deleteUserPoi())) {
                poi = null;
            }
        }

        return deleted;
    }


    /**
     * Uses a bitmap from the "data" extra if present. Otherwise it decodes the returned URI, or
     * the imageFile URI, and scales only that decoded image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            Bundle extras = data != null ? data.getExtras(): null;
            Bitmap bitmap = extras != null ? (Bitmap) extras.get("data") : null;

            if(bitmap == null) {
                Uri outImageUri = imageFile != null ? Uri.fromFile(imageFile) : null;

                Uri takenImageUri = data != null ? data.getData() : null;
                takenImageUri = takenImageUri != null ? takenImageUri : outImageUri;

                if(takenImageUri != null) {
                    InputStream imageStream = null;
                    try {
                        imageStream = getContentResolver().openInputStream(takenImageUri);
                        bitmap = BitmapFactory.decodeStream(imageStream);

                        if(bitmap != null) {
                            // scale to the icon height, keeping the aspect ratio
                            float scale = bitmap.getHeight() / (float) bitmap.getWidth();
                            int height = ICON_HEIGHT;
                            int width = (int) (height / scale);
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                        }

                    } catch (IOException e) {
                        // A read failure is only logged, and the current icon stays as it was.
                        e.printStackTrace();
                    }
                }
            }

            // The icon changes only when a bitmap was actually obtained, so a cancelled or failed
            // pick keeps the old one.
            if(bitmap != null) {
                iconBitmap = bitmap;
                iconView.setImageBitmap(iconBitmap);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, as when the request is interrupted, counts as denied.
            // Denial still continues through pickImage(false) instead of taking a photo.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage(true);
            } else {
                pickImage(false);
            }
        }
    }

}
