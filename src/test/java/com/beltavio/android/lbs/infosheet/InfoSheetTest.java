/*
 * Robolectric tests that open a shop's info sheet on the map screen and use it as a user would:
 * its tabs, the favourite toggle, the media gallery, the read-out description, notes, the quiz and
 * form entries. Each test builds its shop through openShop with a lambda that adds a description,
 * questions or files, then taps views, lets the main looper run, and checks views, started intents
 * and written files. Robolectric does not run the activities the sheet starts for a result. The
 * tests take each started intent from the map's shadow, build the target activity or make up its
 * answer, and pass the result back with receiveResult. The private helpers at the end bundle these
 * steps: request and record for the capture buttons, type for the text dialog, later for delayed
 * clicks, and firstList and firstField for depth-first view searches.
 */
package com.beltavio.android.lbs.infosheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiFile;

import com.beltavio.android.app.ScreenPicture;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.FormSpaceManagement;
import com.beltavio.android.lbs.activities.PoiFormInput;
import com.beltavio.android.lbs.activities.PoiQuestionsQuiz;
import com.beltavio.android.lbs.poi.PoiForm;
import com.beltavio.android.lbs.poi.PoiMedia;
import com.beltavio.android.lbs.poi.QuestionGroupContent;
import com.beltavio.android.lbs.views.layers.interaction.InfoScreenLayout;
import com.beltavio.android.lbs.views.layers.interaction.MediaGalleryOverlay;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The info sheet of a tapped POI: its tabs, media gallery, read-out description, notes, and the
 * quiz and form entries it opens (their results come back through the map screen's onActivityResult).
 */
@RunWith(RobolectricTestRunner.class)
public class InfoSheetTest extends InfoSheetScreens {

    @Test
    public void tabsShowTheDescriptionQuestionsAndForms() throws Exception {
        // The lambda adds a description, one quiz and one form, so the sheet gets all three tabs
        // that are checked below.
        InfoScreenLayout sheet = openShop("Kiosk", shop -> {
            describe(shop);
            shop.getQuestions().addItem(quiz());
            addForm(shop);
        });
        // The expected string lists the header's texts in view order, each followed by a bar.
        assertEquals("Mall|Kiosk|Close|", texts(sheet.findViewById(ViewIds.poiInfoPanelDescription)));
        look("info_sheet");
        // the neighbour tab's title shows whole beside the current one
        ViewGroup strip = sheet.findViewById(ViewIds.poiDetailsTabStrip);
        // Each tab title must lie inside 0..strip width. The message is the title's own text, so a
        // failure names the clipped tab.
        for (int i = 0; i < strip.getChildCount(); i++) {
            View title = strip.getChildAt(i);
            assertTrue(texts(title), title.getLeft() >= 0 && title.getRight() <= strip.getWidth());
        }
        ViewPager tabs = sheet.findViewById(ViewIds.poiDetailsTabContentPager);
        PagerAdapter pages = tabs.getAdapter();
        // There are three pages, in the order description, questions, forms. trim() drops the
        // whitespace around a title so only the resource text is compared.
        assertEquals(3, pages.getCount());
        assertEquals(app.getString(ResourceIds.html_tab_indicator), pages.getPageTitle(0).toString().trim());
        assertEquals(app.getString(ResourceIds.questions_tab_indicator), pages.getPageTitle(1).toString().trim());
        assertEquals(app.getString(ResourceIds.forms_tab_indicator), pages.getPageTitle(2).toString().trim());
        // The description's WebView is the first child of the container that replaces the stub.
        WebView description = (WebView) ((ViewGroup) sheet.findViewById(ViewIds.infoWebViewStub)).getChildAt(0);
        // The description is loaded with loadDataWithBaseURL, whose last data the shadow records,
        // so the check looks for the shop's text in that HTML.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Fresh bread every morning."));
        ListView questions = sheet.findViewById(ViewIds.questionsViewListView);
        // getView(0, null, ...) builds the first row straight from the adapter, whether or not the
        // ListView has laid it out. The row shows the question's number and text.
        assertEquals("1|What is sold here?|", texts(questions.getAdapter().getView(0, null, questions)));

        // the info buttons belong to the description page; Back returns to it, then closes the sheet
        View infoButtons = sheet.findViewById(ViewIds.infoButtons);
        // Each tab change is followed by look(), which lets the pager finish scrolling before the
        // screen is saved.
        tabs.setCurrentItem(1);
        look("info_sheet_questions");
        tabs.setCurrentItem(2);
        // On a page other than the description, the info buttons are GONE.
        assertEquals(View.GONE, infoButtons.getVisibility());
        look("info_sheet_forms");
        // Back on a later tab steps to page 0 instead of closing the sheet; only the close button
        // then hides it.
        map.onBackPressed();
        assertEquals(0, tabs.getCurrentItem());
        assertEquals(View.VISIBLE, infoButtons.getVisibility());
        sheet.findViewById(ViewIds.btnCloseInfoFrameDescription).performClick();
        // Both the sheet's own visibility flag and the view's GONE state are checked, since the
        // reopen below depends on both.
        assertFalse(sheet.isVisible());
        assertEquals(View.GONE, sheet.getVisibility());
        // the POI card's details button opens the sheet of the current POI again
        map.findViewById(ViewIds.showPoiDetailsFrame).performClick();
        // draw() is needed after the click so the reopened sheet is laid out before its texts are
        // read.
        draw();
        assertTrue(sheet.isVisible());
        assertEquals("Mall|Kiosk|Close|", texts(sheet.findViewById(ViewIds.poiInfoPanelDescription)));
    }

    @Test
    public void favouriteIsToggledOnTheSheet() throws Exception {
        // InfoSheetTest::describe alone gives a sheet with only the description.
        InfoScreenLayout sheet = openShop("Florist", InfoSheetTest::describe);
        look("info_sheet_favourite");
        // The press goes to the frame around the toggle. Both the map's favourite state and the
        // ToggleButton's checked state must follow it.
        press(sheet.findViewById(ViewIds.poiActionFavoriteFrame));
        assertTrue(map.isFavorite(map.getCurrentPoi()));
        assertTrue(((ToggleButton) sheet.findViewById(ViewIds.poiActionFavorite)).isChecked());
        // A second press on the same frame turns the favourite off again.
        press(sheet.findViewById(ViewIds.poiActionFavoriteFrame));
        assertFalse(map.isFavorite(map.getCurrentPoi()));
    }

    @Test
    public void galleryPagesThroughThePicturesAndOpensTheDocument() throws Exception {
        // Every data source gets 3000 ms of media info, so the shadow player accepts the jingle's
        // bytes and can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        InfoScreenLayout sheet = openShop("Gallery", shop -> {
            describe(shop);
            // Two PNG pictures come first, then a sound holding only an ID3 header and a document
            // holding only a PDF header. All four are filed as an image collection, so the gallery
            // pages through them in this order.
            for (String picture : new String[] {"Shop front", "Counter"}) {
                shop.getFileHolder().addItem(new PoiFile(shop, new FileStore(picture, "", png(), MimeType.TYPE.imagePNG),
                        FileFunction.TYPE.IMAGE_COLLECTION));
            }
            shop.getFileHolder().addItem(new PoiFile(shop, new FileStore("Jingle", "ID3".getBytes("UTF-8"),
                    MimeType.TYPE.audioMp3), FileFunction.TYPE.IMAGE_COLLECTION));
            shop.getFileHolder().addItem(new PoiFile(shop, new FileStore("Price list", "%PDF-1.4".getBytes("UTF-8"),
                    MimeType.TYPE.applicationPDF), FileFunction.TYPE.IMAGE_COLLECTION));
        });
        MediaGalleryOverlay gallery = sheet.findViewById(ViewIds.miniGallery);
        // The gallery loads its media after the sheet opens, so the test waits until it is shown
        // and holds items.
        await("the media of the POI", () -> gallery.getVisibility() == View.VISIBLE && gallery.hasPoiItems());
        look("info_sheet_gallery");
        assertEquals(4, gallery.getPoiItems().size());
        TextView counter = gallery.findViewById(ViewIds.imageCounter);
        TextView label = gallery.findViewById(ViewIds.imageLabel);
        // The counter reads position/total (1-based), and the label is the FileStore's name.
        assertEquals("1/4 Shop front", counter.getText() + " " + label.getText());
        View next = gallery.findViewById(ViewIds.btnShowNextFrame);
        next.performClick();
        idle();
        assertEquals("2/4 Counter", counter.getText() + " " + label.getText());
        // The previous button appears once the gallery has left its first page.
        assertEquals(View.VISIBLE, gallery.findViewById(ViewIds.btnShowPreviousFrame).getVisibility());
        // the sound's page prepares it for playing and shows the player controls
        next.performClick();
        idle();
        assertEquals("3/4 Jingle", counter.getText() + " " + label.getText());
        // The player controls show only after the sound has been prepared, which takes a few
        // looper turns, hence await.
        await("the sound's player controls", () -> gallery.findViewById(ViewIds.playerControlsSpace).getVisibility() == View.VISIBLE);
        next.performClick();
        idle();
        assertEquals("4/4 Price list", counter.getText() + " " + label.getText());
        // On the last page the next button is INVISIBLE, not GONE, so the layout does not shift.
        assertEquals(View.INVISIBLE, next.getVisibility());

        // a tap on the document's page hands it to a viewer
        ViewPager pager = gallery.findViewById(ViewIds.infoScreenImageSwitcher);
        // instantiateItem builds page 3 (zero-based, the price list) directly, so its view can be
        // clicked without waiting for the pager to lay it out.
        ViewGroup page = (ViewGroup) pager.getAdapter().instantiateItem(pager, 3);
        page.getChildAt(0).performClick();
        // The sheet starts a chooser. The ACTION_VIEW intent it wraps is in EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The data URI's path names a file written with the document's bytes, so reading it back
        // yields the same PDF header.
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void mediaOfABitmapOrAResourceIsSharedAsAPictureFile() throws Exception {
        // Only a map screen with a shop is needed; the media below are built by hand, not taken
        // from the sheet.
        openShop("Sketches", InfoSheetTest::describe);
        byte[] png = png();
        PoiMedia sound = new PoiMedia(DrawableRes.play_sound, 40, 30, "Sound", "");
        // The resource picture is fetched once first, as happens when it is shown, so it has a
        // bitmap to share.
        sound.getBitmap();
        // a picture made from a bitmap, and a resource's picture once it is shown
        for (PoiMedia media : Arrays.asList(new PoiMedia(BitmapFactory.decodeByteArray(png, 0, png.length), 40, 30, "Sketch", ""), sound)) {
            media.share();
            // share() starts a chooser whose wrapped intent carries the file's URI.
            Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // A non-empty file means the picture was actually written. The path is the failure
            // message.
            assertTrue(view.getData().getPath(), new File(view.getData().getPath()).length() > 0);
        }
    }

    @Test
    public void readOutSpeaksTheDescriptionAndPlaysItWithControls() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The create listener collects every MediaPlayer the app makes, so the test can reach the
        // one playing the spoken text.
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        InfoScreenLayout sheet = openShop("Bakery", InfoSheetTest::describe);
        View readOut = sheet.findViewById(ViewIds.btnReadOutWebviewFrame);
        assertEquals(View.VISIBLE, readOut.getVisibility());
        // the speech engine of the device is ready and writes the spoken text to the file it is given
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The synthesis result is set before onInit is called, because the check right after shows
        // the sheet asks for synthesis by the time onInit returns.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // trim() drops the whitespace left around the text taken from the description.
        assertEquals("Fresh bread every morning.", engine.getLastSynthesizeToFileText().trim());

        // The first click starts playback. Playing begins only after the player is prepared, so
        // the test waits for the newest player to report isPlaying.
        readOut.performClick();
        await("the spoken description to play", () -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(View.VISIBLE, sheet.findViewById(ViewIds.player).getVisibility());
        // While the player shows, the button panel is INVISIBLE.
        assertEquals(View.INVISIBLE, sheet.findViewById(ViewIds.btnPanel).getVisibility());
        // The read-out button toggles: a second click pauses the same player, and a third resumes
        // it.
        readOut.performClick();
        assertFalse(player.isPlaying());
        readOut.performClick();
        assertTrue(player.isPlaying());

        // closing the player stops the playback and brings the buttons back
        sheet.findViewById(ViewIds.descriptionPlayerCloseOverlayBtnFrame).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(ViewIds.btnPanel).getVisibility());
        // The check only requires that the player has left STARTED, so stopped, paused or released
        // all pass.
        assertFalse(shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void noteIsWrittenForAShopNamedWithoutLatinLetters() throws Exception {
        // The shop's name has no Latin letters; the note must still be written as one file holding
        // the typed text.
        InfoScreenLayout sheet = openShop("Пекарня", InfoSheetTest::describe);
        // As a user would, the note button is pressed only once the splash screen has gone.
        await("the splash screen to go", () -> !map.resetOverlays().splashScreenLayout.isShown());
        press(sheet.findViewById(ViewIds.btnTakeNoteFrame));
        type("Roggenbrot");
        File[] notes = map.getCurrentPoi().getNotesDir().listFiles();
        // listFiles returns null when the folder does not exist. That case counts as zero notes,
        // so the assertion fails instead of throwing.
        assertEquals(1, notes == null ? 0 : notes.length);
        assertEquals("Roggenbrot", new String(Files.readAllBytes(notes[0].toPath()), "UTF-8"));
    }

    @Test
    public void notesArePhotographedRecordedWrittenEditedAndDeleted() throws Exception {
        // the device's camera and recorder apps, and the user's permissions for them
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // One activity is registered for each of the three capture actions, so each capture intent
        // resolves to an activity.
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE,
                MediaStore.Audio.Media.RECORD_SOUND_ACTION}) {
            ResolveInfo recorder = new ResolveInfo();
            recorder.activityInfo = new ActivityInfo();
            recorder.activityInfo.packageName = "org.example.camera";
            recorder.activityInfo.name = "Capture";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), recorder);
        }
        InfoScreenLayout sheet = openShop("Bakery", InfoSheetTest::describe);

        // the camera writes the photo into the file it is given
        IntentForResult photo = request(sheet, ViewIds.btnTakePictureFrame, MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo request names its output file in EXTRA_OUTPUT. The test writes a PNG there, as
        // the camera would, then answers OK with no data intent.
        File photoFile = new File(((Uri) photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photoFile.toPath(), png());
        shadowOf(map).receiveResult(photo.intent, Activity.RESULT_OK, null);
        // the recorders answer with their recordings, which the sheet copies into the notes
        record(sheet, ViewIds.btnVoiceRecordFrame, MediaStore.Audio.Media.RECORD_SOUND_ACTION, "voice");
        record(sheet, ViewIds.btnVideoRecordFrame, MediaStore.ACTION_VIDEO_CAPTURE, "video");
        // a cancelled capture leaves no note
        IntentForResult cancelled = request(sheet, ViewIds.btnVideoRecordFrame, MediaStore.ACTION_VIDEO_CAPTURE);
        shadowOf(map).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        sheet.findViewById(ViewIds.btnTakeNoteFrame).performClick();
        type("Ask for rye bread");

        File[] notes = map.getCurrentPoi().getNotesDir().listFiles();
        // The notes are sorted by the suffix from "_note_" on, so they come in note-number order.
        // String order matches number order here because all four numbers are single digits.
        Arrays.sort(notes, (a, b) -> a.getName().substring(a.getName().lastIndexOf("_note_"))
                .compareTo(b.getName().substring(b.getName().lastIndexOf("_note_"))));
        // Four notes: photo, voice, video and text. The cancelled capture left none.
        assertEquals(4, notes.length);
        // The photo's name ends with the shop's lower-case name, its category id, the note number
        // 1 and .png.
        assertTrue(notes[0].getName(), notes[0].getName().endsWith("_bakery_" + map.getCurrentPoi().getCategory().getId() + "_note_1.png"));
        assertTrue(Arrays.equals(png(), Files.readAllBytes(notes[0].toPath())));
        // The voice note holds exactly the bytes the content resolver served for its URI.
        assertEquals("voice", new String(Files.readAllBytes(notes[1].toPath()), "UTF-8"));
        // The video note keeps an .m4v extension.
        assertTrue(notes[2].getName().endsWith("_note_3.m4v"));
        assertEquals("video", new String(Files.readAllBytes(notes[2].toPath()), "UTF-8"));
        assertEquals("Ask for rye bread", new String(Files.readAllBytes(notes[3].toPath()), "UTF-8"));

        // opened again, the sheet lists them newest first; the text note is edited, the photo deleted
        sheet.findViewById(ViewIds.btnCloseInfoFrameDescription).performClick();
        // The sheet is closed and reopened for the same POI, so the notes list is built anew from
        // the folder.
        sheet = open(map.getCurrentPoi());
        ListView list = sheet.findViewById(ViewIds.notesViewListView);
        assertEquals(4, list.getAdapter().getCount());
        ((ViewPager) sheet.findViewById(ViewIds.poiDetailsTabContentPager)).setCurrentItem(1);
        look("info_sheet_notes");
        // Newest first: row 0 is the text note (note 4), and row 3 is the photo (note 1).
        View text = list.getAdapter().getView(0, null, list);
        assertEquals("Ask for rye bread", ((TextView) text.findViewById(ViewIds.noteTextView)).getText().toString());
        text.findViewById(ViewIds.btnEditNoteFrame).performClick();
        type("Ask for spelt bread");
        // Editing rewrites the same file in place instead of adding a new note.
        assertEquals("Ask for spelt bread", new String(Files.readAllBytes(notes[3].toPath()), "UTF-8"));
        // Delete asks for confirmation; only the dialog's positive button removes the photo.
        list.getAdapter().getView(3, null, list).findViewById(ViewIds.btnDeleteNoteFrame).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        draw();
        // The photo's file is gone and the list has shrunk to three rows.
        assertFalse(notes[0].exists());
        assertEquals(3, list.getAdapter().getCount());
        // replace strips the bars texts() puts after each text, leaving the note's text alone.
        assertEquals("Ask for spelt bread", texts(list.getAdapter().getView(0, null, list).findViewById(ViewIds.noteTextView)).replace("|", ""));
    }

    @Test
    public void textNoteIsWrittenAsThePoisFirstNote() throws Exception {
        InfoScreenLayout sheet = openShop("Deli", InfoSheetTest::describe);
        // The notes folder does not exist before the first note; the sheet must create it.
        File dir = map.getCurrentPoi().getNotesDir();
        assertFalse(dir.exists());
        await("the splash screen to go", () -> !map.resetOverlays().splashScreenLayout.isShown());
        press(sheet.findViewById(ViewIds.btnTakeNoteFrame));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(ViewIds.inputText)).setText("Ask for olives");
        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        draw();
        File[] notes = dir.listFiles();
        assertEquals(1, notes.length);
        // The first note of a POI is numbered 1 and a text note gets .txt.
        assertTrue(notes[0].getName(), notes[0].getName().endsWith("_note_1.txt"));
        assertEquals("Ask for olives", new String(Files.readAllBytes(notes[0].toPath()), "UTF-8"));

        // opened again, the sheet's notes tab lists the note
        press(sheet.findViewById(ViewIds.btnCloseInfoFrameDescription));
        // The POI card's details button reopens the sheet of the current POI.
        press(map.findViewById(ViewIds.showPoiDetailsFrame));
        draw();
        ViewGroup strip = sheet.findViewById(ViewIds.poiDetailsTabStrip);
        // The strip's last title is pressed, which switches to the notes tab.
        press(strip.getChildAt(strip.getChildCount() - 1));
        look("info_sheet_first_note");
        // getChildAt(0) is a row the ListView has laid out, unlike an adapter's getView, so
        // isShown proves it is actually displayed.
        View row = ((ListView) sheet.findViewById(ViewIds.notesViewListView)).getChildAt(0);
        assertTrue(row.isShown());
        assertEquals("Ask for olives", ((TextView) row.findViewById(ViewIds.noteTextView)).getText().toString());
    }

    @Test
    public void quizOfThePoiIsOpenedFromTheSheetAndItsAnswersComeBack() throws Exception {
        InfoScreenLayout sheet = openShop("Quiz corner", shop -> {
            describe(shop);
            shop.getQuestions().addItem(quiz());
        });
        // The quiz button acts after a delay, so the click runs through later().
        later(sheet.findViewById(ViewIds.quizBtnPanel)::performClick);
        IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
        // Robolectric only records the started activity, so the quiz is built from the recorded
        // intent.
        PoiQuestionsQuiz quiz = Robolectric.buildActivity(PoiQuestionsQuiz.class, request.intent).setup().get();
        idle();
        // The quiz headline joins the shop's label and "Quiz" with a dash.
        assertEquals("Quiz corner - Quiz", ((TextView) quiz.findViewById(ViewIds.headlinePoiLabel)).getText().toString());
        ListView answers = firstList(quiz.findViewById(ViewIds.poiQuestionAnswersStub));
        // getView(0, ...) builds the first answer's row, and clicking it selects that answer.
        answers.getAdapter().getView(0, null, answers).performClick(); // "yes", the right answer
        idle();
        quiz.findViewById(ViewIds.btnCloseFrame).performClick();
        // The quiz's result code and intent, set when it closes, are passed back to the map as its
        // answer.
        shadowOf(map).receiveResult(request.intent, shadowOf(quiz).getResultCode(), shadowOf(quiz).getResultIntent());
        draw();
        ListView questions = sheet.findViewById(ViewIds.questionsViewListView);
        // After the result comes back, the sheet's question row reports the question as answered.
        assertEquals(Boolean.TRUE, ((QuestionGroupContent) questions.getAdapter().getItem(0)).getAnsweredState());

        // a question of the list opens the quiz at that question, keeping the answers
        questions.getAdapter().getView(0, null, questions).performClick();
        Intent again = shadowOf(map).getNextStartedActivityForResult().intent;
        PoiQuestionsQuiz reopened = Robolectric.buildActivity(PoiQuestionsQuiz.class, again).setup().get();
        idle();
        assertFalse(reopened.isFinishing());
        assertTrue(firstList(reopened.findViewById(ViewIds.poiQuestionAnswersStub)).isItemChecked(0));
    }

    @Test
    public void newFormEntryIsOpenedAfterTheSpaceSyncAndListedWhenSaved() throws Exception {
        InfoScreenLayout sheet = openShop("Repair shop", shop -> {
            describe(shop);
            addForm(shop);
        });
        // A new form entry first starts a space sync activity for a result.
        later(sheet.findViewById(ViewIds.newFormBtnPanel)::performClick);
        IntentForResult sync = shadowOf(map).getNextStartedActivityForResult();
        Activity space = Robolectric.buildActivity(FormSpaceManagement.class, sync.intent).setup().get();
        // The sync activity finishes during setup. Its result is passed back, and only then does
        // the map start the entry's editor.
        assertTrue(space.isFinishing());
        shadowOf(map).receiveResult(sync.intent, shadowOf(space).getResultCode(), shadowOf(space).getResultIntent());

        IntentForResult edit = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(PoiFormInput.class.getName(), edit.intent.getComponent().getClassName());
        PoiFormInput input = Robolectric.buildActivity(PoiFormInput.class, edit.intent).setup().get();
        idle();
        // firstField takes the first shown EditText of the editor's window, the form's comment
        // field.
        EditText comment = firstField(input.getWindow().getDecorView());
        comment.setText("crack in the window");
        input.findViewById(ViewIds.saveButton).performClick();
        // Saving finishes the editor asynchronously, so the test waits for isFinishing before
        // reading its result.
        await("the entry is saved", input::isFinishing);
        shadowOf(map).receiveResult(edit.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        draw();
        ListView forms = sheet.findViewById(ViewIds.formsViewListView);
        // One saved entry appears in the forms list. Its row starts with the number 1 and the
        // form's title.
        assertEquals(1, forms.getAdapter().getCount());
        ((ViewPager) sheet.findViewById(ViewIds.poiDetailsTabContentPager)).setCurrentItem(1);
        look("info_sheet_form_list");
        String row = texts(forms.getAdapter().getView(0, null, forms));
        assertTrue(row, row.startsWith("1|Damage report|"));
        // The entry's XML file holds the typed comment.
        File saved = ((PoiForm) forms.getAdapter().getItem(0)).getXmlFile();
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("crack in the window"));
    }

    /** Lets the sheet settle (page scrolling, the splash fading) and saves a picture of the screen. */
    private void look(String name) throws InterruptedException {
        // Advancing the clock one second lets page scrolling and the splash's fade finish before
        // the screen is saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("the splash screen to go", () -> !map.resetOverlays().splashScreenLayout.isShown());
        draw();
        ScreenPicture.save(map, name);
    }

    /**
     * The form is an XML file filed as FORM_XML, which the sheet lists on its forms tab.
     */
    private static void addForm(POI shop) throws Exception {
        shop.getFileHolder().addItem(new PoiFile(shop, new FileStore("report.xml", FORM.getBytes("UTF-8"),
                MimeType.TYPE.applicationXML), FileFunction.TYPE.FORM_XML));
    }

    /** Taps the sheet's button and returns the activity it asked for, checking its action. */
    private IntentForResult request(InfoScreenLayout sheet, int button, String action) {
        sheet.findViewById(button).performClick();
        // idle() lets the work the click posted run, so the started activity has been recorded
        // before it is read.
        idle();
        IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
        // Checking the action catches a button that starts the wrong capture.
        assertEquals(action, request.intent.getAction());
        return request;
    }

    /** The recorder the button starts answers with a recording from its content provider. */
    private void record(InfoScreenLayout sheet, int button, String action, String content) {
        IntentForResult request = request(sheet, button, action);
        Uri recording = Uri.parse("content://media/external/" + content + "/1");
        // The content resolver serves the content string's UTF-8 bytes for that URI. The OK result
        // carries the URI as its data.
        shadowOf(app.getContentResolver()).registerInputStream(recording,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        shadowOf(map).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(recording));
    }

    /** Types into the app's text dialog and confirms it. */
    private static void type(String text) {
        // idle() first, so the dialog that the preceding click posts exists before the latest
        // dialog is taken.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(ViewIds.inputText)).setText(text);
        // The positive button confirms the dialog, and the trailing idle() lets the note be saved.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the click and lets the sheet's delayed action (500 ms) run. */
    private static void later(Runnable click) {
        click.run();
        // One second covers the 500 ms delay with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Depth-first, pre-order search that returns the first ListView at or below the view, or null
     * if there is none.
     */
    private static ListView firstList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test in the loop's condition ends it at once for a view that is not a
        // group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = firstList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Same search as firstList, but for EditText, and only for fields that are shown, so hidden
     * fields are skipped.
     */
    private static EditText firstField(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstField(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
