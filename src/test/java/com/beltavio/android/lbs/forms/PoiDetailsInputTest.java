/*
 * Tests the user POI details screen, started with the intent extras the map screen would use: a
 * parent category only to create, and a category as well to edit or delete. Each edit goes through
 * the real dialogs: tapping the name opens a text dialog, and tapping the icon leads to a
 * permission request. The test denies that request, which sends the screen to a gallery pick whose
 * answer the test supplies. After each save the result intent carries the category ids. The stored
 * POI is then looked up again, and its label, date stamp description and the shape of its stored
 * PNG symbol are checked.
 */
package com.beltavio.android.lbs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiFile;

import com.beltavio.android.app.ScreenPicture;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.PoiDetailsInput;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A user POI made, edited (name, icon) and deleted through PoiDetailsInput, as the map screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class PoiDetailsInputTest extends PoiScreens {

    @Test
    public void userPoiIsCreatedEditedAndDeleted() throws Exception {
        POI places = new POI("My places", "");
        // The parent is marked by an additional info of function APP_USER_POI_PARENT.
        places.addAdditionalInfo(new AdditionalInfo("ok", AddInfoFunction.Type.APP_USER_POI_PARENT.getValue()));
        ObjectOfInterest parent = place(places);

        // LbsActivity.createPoi
        Intent create = new Intent(caller, PoiDetailsInput.class);
        create.putExtra("poi_category_to_modify_parent_key", parent.getCategory().getId());
        PoiDetailsInput details = start(PoiDetailsInput.class, create);
        // Only the parent key was given, so the screen is in create mode and offers no delete.
        assertEquals(View.GONE, details.findViewById(ViewIds.deleteButton).getVisibility());
        type(details, "Coffee corner");
        // 60 × 30 gives a width-per-height of 2, checked below after saving.
        pickIcon(details, Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888));
        details.findViewById(ViewIds.saveButton).performClick();
        // A new category id comes back with the parent's id, as the caller's onActivityResult
        // reads them.
        int id = result(details).getIntExtra(PoiDetailsInput.CATEGORY_KEY, -1);
        assertEquals(parent.getCategory().getId().intValue(), result(details).getIntExtra(PoiDetailsInput.PARENT_CATEGORY_KEY, -1));

        // The POI is looked up again by id after clearAll, so the checks read what was saved and
        // not the object just edited.
        ObjectOfInterest.clearAll();
        ObjectOfInterest made = ObjectOfInterest.forCategory(PoiCategory.findById(id));
        assertTrue(made.isUserPoi());
        assertEquals("Coffee corner", made.getLabel());
        // The description is a creation stamp such as 05.03.2024@14:07,
        // day.month.year@hour:minute.
        assertTrue(made.getDescription().matches("\\d\\d\\.\\d\\d\\.\\d{4}@\\d\\d:\\d\\d"));
        assertEquals(2, iconWidthPerHeight(made));

        // LbsActivity.modifyPoi
        Intent edit = new Intent(caller, PoiDetailsInput.class);
        edit.putExtra("poi_category_to_modify_parent_key", parent.getCategory().getId());
        // With the category key as well, the screen edits the existing POI and shows its current
        // label.
        edit.putExtra("poi_category_to_modify_key", id);
        details = start(PoiDetailsInput.class, edit);
        ScreenPicture.save(details, "poi_details_input");
        assertEquals("Coffee corner", ((TextView) details.findViewById(ViewIds.label)).getText().toString());
        type(details, "Tea corner");
        pickIcon(details, Bitmap.createBitmap(30, 90, Bitmap.Config.ARGB_8888));
        details.findViewById(ViewIds.saveButton).performClick();
        assertEquals(id, result(details).getIntExtra(PoiDetailsInput.CATEGORY_KEY, -1));
        ObjectOfInterest.clearAll();
        ObjectOfInterest edited = ObjectOfInterest.forCategory(PoiCategory.findById(id));
        assertEquals("Tea corner", edited.getLabel());
        // 30 × 90 gives 30 / 90, which integer division turns into 0.
        assertEquals(0, iconWidthPerHeight(edited)); // 1:3

        // a cleared name falls back to the default entry name
        details = start(PoiDetailsInput.class, edit);
        type(details, "");
        // Typing an empty name still leaves a non-empty label on the screen.
        assertFalse(((TextView) details.findViewById(ViewIds.label)).getText().toString().isEmpty());

        details.findViewById(ViewIds.deleteButton).performClick();
        // A delete returns RESULT_OK without a category id, and the category is gone from the
        // database.
        assertFalse(result(details).hasExtra(PoiDetailsInput.CATEGORY_KEY));
        assertNull(PoiCategory.findById(id));
    }

    @Test
    public void pickedFileThatIsNoPictureKeepsTheIcon() throws Exception {
        POI places = new POI("My places", "");
        Intent create = new Intent(caller, PoiDetailsInput.class);
        create.putExtra("poi_category_to_modify_parent_key", place(places).getCategory().getId());
        PoiDetailsInput details = start(PoiDetailsInput.class, create);
        Drawable icon = ((ImageView) details.findViewById(ViewIds.icon)).getDrawable();
        File notes = dir.newFile("notes.txt");
        Files.write(notes.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        // A picked URI whose content is text must not change the icon; assertSame proves the very
        // same drawable object is still shown.
        pickIcon(details, new Intent().setData(Uri.fromFile(notes)));
        assertSame(icon, ((ImageView) details.findViewById(ViewIds.icon)).getDrawable());
    }

    /** The result the caller's onActivityResult gets; it must be OK. */
    private static Intent result(Activity details) {
        // The screen must have finished itself with RESULT_OK; the intent returned is null if no
        // data was set.
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        return shadowOf(details).getResultIntent();
    }

    /** Taps the name, types into the edit dialog and confirms. */
    private static void type(Activity details, String text) {
        details.findViewById(ViewIds.label).performClick();
        // Each idle lets the dialog appear or close before the next step uses it.
        idle();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.inputText)).setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the icon, declines the camera (so the device's gallery opens) and answers with the picture. */
    private static void pickIcon(Activity details, Bitmap picture) {
        // The picture goes in the answer's "data" extra, the way a gallery can return a small
        // bitmap.
        pickIcon(details, new Intent().putExtra("data", picture));
    }

    private static void pickIcon(Activity details, Intent answer) {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        Intent galleryPick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // A gallery activity is registered only if none resolves yet, since the helper runs more
        // than once per test. Without one, the screen would have nothing to start for ACTION_PICK.
        if (details.getPackageManager().queryIntentActivities(galleryPick, 0).isEmpty()) {
            shadowOf(details.getPackageManager()).addResolveInfoForIntent(galleryPick, gallery);
        }
        details.findViewById(ViewIds.icon).performClick();
        idle();
        // The dialog's positive button leads to a permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(details).getLastRequestedPermission();
        // Answering it as denied makes the screen fall back to the gallery pick asserted next.
        details.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Delivers the answer to the screen's onActivityResult for that pick's request code.
        shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, answer);
        idle();
    }

    /** Width / height of the symbol stored in the database (read from its PNG header). */
    private static int iconWidthPerHeight(ObjectOfInterest poi) {
        List<PoiFile> symbols = poi.getPoi().getFileHolder().getFilesByFunction(FileFunction.TYPE.SYMBOL.getFileFunction());
        assertEquals(1, symbols.size());
        // A PNG starts with the 4-byte signature 0x89504E47. The IHDR chunk puts width at byte 16
        // and height at byte 20, big-endian as ByteBuffer reads by default. So 60 × 30 gives 60 /
        // 30 = 2.
        ByteBuffer png = ByteBuffer.wrap(symbols.get(0).getFileStore().getData());
        assertEquals(0x89504e47, png.getInt(0));
        return png.getInt(16) / png.getInt(20);
    }
}
