/*
 * Exercises the PoiFormInput screen on a POI whose form template is stored as an XML file attached
 * to it. caller, start, place, press, idle and await are inherited rather than defined here. Each
 * test builds the POI with poiWithFormEntry, opens the form with formIntent and then drives views
 * found by id or by textFields. The main test takes the form from invalid to valid (comment, reply
 * address, required photo via takePhoto), sends and saves it, reads the saved XML back and finally
 * deletes the entry. The other two check that a gallery-only picture field opens a picker and that
 * a repeated field's add button creates a numbered entry saved under instances.
 */
package com.beltavio.android.lbs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiFile;

import com.beltavio.android.app.ScreenPicture;
import com.beltavio.android.app.VenueDb;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.FormSpaceManagement;
import com.beltavio.android.lbs.activities.PoiFormInput;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiForm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** A POI's form filled in PoiFormInput (opened as the info sheet's form list does), validated and saved. */
@RunWith(RobolectricTestRunner.class)
public class PoiFormInputTest extends PoiScreens {

    /** A POI whose form template is stored with it, and a new entry of that form. */
    ObjectOfInterest poiWithFormEntry(String form) throws Exception {
        // The template is attached as UTF-8 XML with the form function, and place turns the POI
        // into an ObjectOfInterest. The assertions make a template that does not load fail here,
        // before any screen is started.
        POI poi = new POI("Boiler room", "");
        poi.getFileHolder().addItem(new PoiFile(poi, new FileStore("visit.xml", form.getBytes(StandardCharsets.UTF_8),
                MimeType.TYPE.applicationXML), FileFunction.TYPE.FORM_XML));
        ObjectOfInterest room = place(poi);
        assertTrue(room.hasForms());
        assertNotNull(room.loadFormFromStore(room.getFormFiles().get(0)));
        return room;
    }

    /**
     * The category id identifies the POI. Index 0 picks its only form file, and the action chooses
     * between editing and deleting.
     */
    static Intent formIntent(Activity caller, ObjectOfInterest poi, int action) {
        Intent intent = new Intent(caller, PoiFormInput.class);
        intent.putExtra(PoiFormInput.CATEGORY_CONTEXT_KEY, poi.getCategory().getId());
        intent.putExtra(PoiFormInput.FORM_INDEX_KEY, 0);
        intent.putExtra(PoiFormInput.FORM_START_ACTION_KEY, action);
        return intent;
    }

    @Test
    public void formIsFilledValidatedAndSaved() throws Exception {
        // the venue's form with its photo required
        ObjectOfInterest room = poiWithFormEntry(VenueDb.FORM.replace("<sources>", "<required>true</required><sources>"));
        // ScreenPicture.save stores a picture of the screen under the given name at each notable
        // state.
        PoiFormInput input = start(PoiFormInput.class, formIntent(caller, room, PoiFormInput.ACTION_EDIT_FORM));
        ScreenPicture.save(input, "form_input");
        // Only shown text fields are collected, in view order. The comment comes first, then the
        // destination, which is prefilled, then the reply address.
        List<AutoCompleteTextView> fields = textFields(input.getWindow().getDecorView(), new ArrayList<AutoCompleteTextView>());
        assertEquals(3, fields.size()); // the comment, then the send rule's destination and reply address
        assertEquals("office@example.org", fields.get(1).getText().toString());
        TextView status = input.findViewById(ViewIds.statusActionText);
        // The status text carries an error while the required comment is empty.
        assertNotNull("empty required field", status.getError());

        // sending an invalid form is refused with a message
        press(input.findViewById(ViewIds.formStateActionIndicator));
        // Sending an invalid form shows a dialog naming the form and starts no activity.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refused).getMessage().toString().contains("Visit report"));
        assertNull(shadowOf(input).getNextStartedActivity());
        refused.dismiss();

        // Each field gets focus before its text is set, and idle then lets the form react. An
        // address that is not an email keeps an error on the status.
        fields.get(0).requestFocus();
        fields.get(0).setText("door 3 jams");
        fields.get(2).requestFocus();
        fields.get(2).setText("not an address");
        idle();
        assertNotNull(input.<TextView>findViewById(ViewIds.statusActionText).getError());
        // The fields are collected again so the list matches the views shown now.
        fields = textFields(input.getWindow().getDecorView(), new ArrayList<AutoCompleteTextView>());
        fields.get(2).requestFocus();
        fields.get(2).setText("me@example.org");
        idle();
        // Comment and address are now valid; the error remains because the photo was made required
        // by the template change above.
        assertNotNull("the photo is missing", input.<TextView>findViewById(ViewIds.statusActionText).getError());
        // the photo taken last makes the form valid
        takePhoto(input);
        assertNull(input.<TextView>findViewById(ViewIds.statusActionText).getError());
        ScreenPicture.save(input, "form_input_valid");

        // a valid form is sent after confirmation: the space screen gets this entry to upload
        press(input.findViewById(ViewIds.formStateActionIndicator));
        // The confirmation lacks the errors text. Its positive button starts FormSpaceManagement
        // with this entry's form id as the only id to upload.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(confirm).getMessage().toString().contains("Entered form data has errors"));
        press(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent upload = shadowOf(input).getNextStartedActivity();
        assertEquals(FormSpaceManagement.class.getName(), upload.getComponent().getClassName());
        assertEquals(Arrays.asList(room.getPoiForms(false).get(0).getFormId()),
                upload.getStringArrayListExtra("poi_form_instances_ids_to_upload"));

        // Saving finishes the activity, and await runs the looper until it is finishing. The
        // result is OK and carries back the POI's category id.
        input.findViewById(ViewIds.saveButton).performClick();
        await("the form is saved", input::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals(room.getCategory().getId().intValue(),
                shadowOf(input).getResultIntent().getIntExtra(PoiFormInput.CATEGORY_CONTEXT_KEY, -1));

        // The saved entry's XML file holds both typed values and passes validate(true).
        PoiForm saved = room.getPoiForms(true).get(0);
        String xml = new String(Files.readAllBytes(saved.getXmlFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("door 3 jams"));
        assertTrue(xml, xml.contains("me@example.org"));
        assertTrue(saved.validate(true));

        // a long press in the form list deletes the entry; the space learns of it with the next upload
        ObjectOfInterest.clearAll();
        // After clearAll the POI is looked up again by category instead of reusing the instance
        // held in memory.
        room = ObjectOfInterest.forCategory(room.getCategory());
        PoiFormInput delete = start(PoiFormInput.class, formIntent(caller, room, PoiFormInput.ACTION_DELETE_FORM));
        // The delete action shows its confirmation at once, and the positive button is clicked
        // without a touch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the form is deleted", delete::isFinishing);
        // No saved entries remain, and the deleted entry's id is queued in listToBeDeletedFiles.
        assertTrue(room.getPoiForms(true).isEmpty());
        assertEquals(Arrays.asList(saved.getFormId()), room.listToBeDeletedFiles());
    }

    @Test
    public void photoFieldFedOnlyFromTheGalleryOpensTheGallery() throws Exception {
        // The template's camera source becomes gallery, and an activity is registered for
        // ACTION_PICK on external images so that intent resolves.
        ObjectOfInterest room = poiWithFormEntry(VenueDb.FORM.replace("<source>camera</source>", "<source>gallery</source>"));
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(caller.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        PoiFormInput input = start(PoiFormInput.class, formIntent(caller, room, PoiFormInput.ACTION_EDIT_FORM));
        press(input.findViewById(ViewIds.setBinaryFile));
        IntentForResult pick = shadowOf(input).getNextStartedActivityForResult();
        assertNotNull("the gallery is opened", pick);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    }

    @Test
    public void theAddButtonOfARepeatedFieldAddsAnEntryFromItsTemplate() throws Exception {
        // A repeated field allowing at most 3 entries, with one text field as its template, is
        // appended inside the template's fields.
        ObjectOfInterest room = poiWithFormEntry(VenueDb.FORM.replace("</fields>",
                "<repetitionElement uniqueName=\"5d4c3b2a-1908-4f7e-8d6c-5b4a39281706\" name=\"visitors\" max=\"3\"><template>"
                + "<text uniqueName=\"7e6d5c4b-3a29-4180-9f8e-7d6c5b4a3928\" name=\"visitor\"><userValue></userValue></text></template>"
                + "</repetitionElement></fields>"));
        PoiFormInput input = start(PoiFormInput.class, formIntent(caller, room, PoiFormInput.ACTION_EDIT_FORM));
        // Pressing the add frame creates the first entry, labelled "1.", while the label of the
        // next slot shows "2.".
        press(input.findViewById(ViewIds.addRepetitionInstanceFrame));
        assertEquals("1.", input.<TextView>findViewById(ViewIds.instanceNumberTextView).getText().toString());
        assertEquals("2.", input.<TextView>findViewById(ViewIds.newInstanceNumberTextView).getText().toString());
        // the entry's text field follows the comment; what is typed there is saved as the entry
        AutoCompleteTextView visitor = textFields(input.getWindow().getDecorView(), new ArrayList<AutoCompleteTextView>()).get(1);
        visitor.requestFocus();
        visitor.setText("Anna");
        idle();
        press(input.findViewById(ViewIds.saveButton));
        await("the form is saved", input::isFinishing);
        String xml = new String(Files.readAllBytes(room.getPoiForms(true).get(0).getXmlFile().toPath()), StandardCharsets.UTF_8);
        // (?s) lets . span lines, so the regex finds a text element named visitor, with any hex
        // uniqueName, holding Anna inside instances.
        assertTrue(xml, xml.matches("(?s).*<instances>\\s*<text uniqueName=\"[-0-9a-f]+\" name=\"visitor\">.*Anna.*</instances>.*"));
    }

    /** The picture field's capture button starts the camera; the photo it writes is shown in the field. */
    private void takePhoto(PoiFormInput input) throws Exception {
        // The camera permission is granted, and a capture activity is registered so that
        // ACTION_IMAGE_CAPTURE resolves.
        shadowOf(caller.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "org.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(caller.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The file frame is hidden before any photo exists, while the capture button is shown.
        View frame = input.findViewById(ViewIds.binaryFileFrame);
        assertEquals(View.GONE, frame.getVisibility());
        View capture = input.findViewById(ViewIds.setBinaryFile);
        assertTrue(capture.isShown());
        press(capture);
        // EXTRA_OUTPUT of the capture intent gives the path where the screen expects the photo,
        // which must end in .jpg.
        IntentForResult shot = shadowOf(input).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(input).getNextStartedActivity().getAction());
        File photo = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(photo.getName(), photo.getName().endsWith(".jpg"));
        // A 40×30 blue bitmap is written as PNG into that file; only its centre pixel is checked
        // later.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered with the original intent. The thumbnail appears asynchronously,
        // so await runs the looper until it is enabled, has a drawable and its centre pixel is
        // blue.
        shadowOf(input).receiveResult(shot.intent, Activity.RESULT_OK, null);
        ImageView thumbnail = input.findViewById(ViewIds.binaryFileThumbnail);
        await("the photo's thumbnail", () -> thumbnail.isEnabled() && thumbnail.getDrawable() != null
                && centre(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()) == Color.BLUE);
        assertTrue(thumbnail.isShown());
        ScreenPicture.save(input, "form_input_photo");
    }

    /**
     * For the 40×30 photo this reads the pixel at (20, 15).
     */
    private static int centre(Bitmap picture) {
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /**
     * Depth-first walk in child order. A text field that is not shown is skipped; a hidden group
     * is still walked, but none of its children count as shown. It returns the list it was given.
     */
    static List<AutoCompleteTextView> textFields(View view, List<AutoCompleteTextView> found) {
        if (view instanceof AutoCompleteTextView && view.isShown()) {
            found.add((AutoCompleteTextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textFields(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
