/*
 * Shows a chooser list of ways to add a database and closes itself once the user has picked one.
 * onCreate checks the camera permission. The list is then built either at once or from
 * onRequestPermissionsResult after the user has answered the permission dialog. The list can hold
 * a "create new database" entry, shown when the General config allows it, and a scan entry, shown
 * only with camera permission. The wasPaused flag, shared by onPause, onResume and
 * populateMethodList, makes the chooser finish when the user comes back to it after it was left
 * with a built list.
 */
package com.beltavio.android.lbs.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.backend.utils.imageloader.ImageRequest;
import com.beltavio.android.backend.utils.imageloader.LoadTarget;
import com.beltavio.android.backend.utils.imageloader.ResultListener;
import com.beltavio.android.lbs.ColorRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the options to create or scan a database, then starts the appropriate activity.
 */
public class AddDatabase extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String TAG = AddDatabase.class.getSimpleName();
    /**
     * Request code for the camera permission; onRequestPermissionsResult ignores any callback that
     * carries a different code.
     */
    public static final int permissionRequestCode = AppHelper.nextId();
    /**
     * Set by onPause and cleared when the list is built. A pause that happens before the list
     * exists, such as while the permission dialog is showing, therefore does not close the chooser
     * on the next resume.
     */
    private boolean wasPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(ResourceIds.add_beltavio_app);

        setContentView(Layouts.add_database_method_chooser);

        checkCameraPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning from an activity that an entry started ends the chooser, so the user lands
        // back in the screen that opened it.
        if (wasPaused)
            finish();
    }

    @Override
    protected void onPause() {
        wasPaused = true;
        super.onPause();
    }

    /**
     * Checks to see if the user has granted camera permissions, and requests it if necessary.
     * Otherwise it simply continues to populating the list of methods for adding a database.
     */
    private void checkCameraPermission() {
        // Below API 23 the permission is granted at install time, so the list is built directly.
        // When checkPermission returns false, nothing is built here; the list is built later in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppHelper.checkPermission(this,
                Manifest.permission.CAMERA, true, permissionRequestCode, null)) {
            populateMethodList(true);
        }
    }

    /**
     * Fills the list with the entries the user may choose from.
     * Depending on the level of permissions, certain options might not be available.
     *
     * @param cameraGranted Whether the user has granted camera permissions.
     */
    private void populateMethodList(boolean cameraGranted) {
        wasPaused = false;
        ListView methodListView = (ListView) findViewById(ViewIds.addDatabaseFunctionList);

        final List<ImageRequest> methodEntries = new ArrayList<>();

        // The flag defaults to false, so the "create" entry appears only when the General config
        // sets it explicitly.
        if (ConfigRegistry.getConfig("General").getBoolean("allow_local_db_creation", false))
            methodEntries.add(createNewDbItem());

        // The scan entry is only offered with camera permission.
        if (cameraGranted) {
            methodEntries.add(DatabaseManager.createScanItem());
        }

        // One list object serves as both the adapter data and the lookup in the click listeners,
        // so a clicked position indexes straight into it.
        if (methodEntries.size() > 0) {
            Integer contentFontColor = AppHelper.getColorRes(ColorRes.appLauncherContentFontColor);
            for (ImageRequest entry : methodEntries) {
                entry.setTextColor(contentFontColor);
            }
            methodListView.setAdapter(
                    new ImageListAdapter(AppHelper.getContext(),
                            Layouts.centered_text_icon_menu_row, methodEntries));
            methodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    ImageRequest entry = methodEntries.get(position);
                    entry.loadWithListener(new ResultListener() {
                        @Override
                        public void onSuccess() {
                            // Nothing needs to happen.
                        }

                        @Override
                        public void onFailure() {
                            // Nothing needs to happen.
                        }
                    });
                    // The chooser finishes right after loading starts, whatever the listener later
                    // reports; any follow-up happens in the activity that the entry started.
                    finish();
                }
            });
            methodListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    ImageRequest entry = methodEntries.get(position);
                    entry.completeWithListener(new ResultListener() {
                        @Override
                        public void onSuccess() {
                            // Nothing needs to happen.
                        }

                        @Override
                        public void onFailure() {
                            // Nothing needs to happen.
                        }
                    });
                    // Returning true consumes the long click, so no normal click fires after it.
                    return true;
                }
            });
        } else {
            // With no entry at all (creation disabled and camera denied) there is nothing to
            // choose, so the user gets a toast and the chooser closes.
            methodListView.setVisibility(View.GONE);
            AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.cancel));
            finish();
        }
    }

    /**
     * @return The entry that opens the activity to create a new user database.
     */
    public static ImageRequest createNewDbItem() {
        String entryName = AppHelper.getStringRes(ResourceIds.create_new_db);

        LoadTarget target = new LoadTarget() {
            @Override
            public void attachListener(ResultListener listener) {
                // The current AppHelper context must be an Activity when the entry is loaded, or
                // this cast fails. That activity receives the result under
                // DatabaseDetailsInput.resultRequestCode.
                Activity activity = (Activity) AppHelper.getContext();
                activity.startActivityForResult(new Intent(activity, DatabaseDetailsInput.class),
                        DatabaseDetailsInput.resultRequestCode);
            }
        };

        // The listener passed to attachListener is never called, so callers get neither onSuccess
        // nor onFailure for this entry.
        return new ImageRequest(
                target,
                null,
                entryName,
                AppHelper.getResourceBitmap(DrawableRes.default_user_created_db_icon, 250, 250), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both results are only logged here; this chooser does not act on them.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DatabaseManager.REQUEST_SCAN_QR) {
            Log.d(TAG, "onActivityResult for IMAGE_CODE_READER_ACTIVITY result " + resultCode);
        } else if (requestCode == DatabaseDetailsInput.resultRequestCode) {
            Log.d(TAG, "onActivityResult for DB_DETAILS_INPUT_REQUEST_CODE result " + resultCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array (dialog cancelled) counts as a denial: the list is still
        // built, but without the scan entry.
        if (requestCode == permissionRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                populateMethodList(true);
            } else {
                populateMethodList(false);
            }
        }
    }


}
