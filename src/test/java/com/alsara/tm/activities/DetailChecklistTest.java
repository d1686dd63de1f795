/*
 * Robolectric tests of the checklist item detail, run with native graphics on a 360×1200 dp
 * screen. StandIn is started once for the class. Before each test the app is reset, OBRA logs in,
 * a camera is installed and the OBRA checklist of PRODUCT_ID is opened. Each test reaches the
 * detail through an item's plus button. Dialogs, DrawActivity and the detail pass their results
 * upward with returnResult. The detail's OK returns the item as JSON, which the tests parse and
 * hand back to the checklist to check what a reopened detail shows.
 */
package com.alsara.tm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.dialogs.ChooseColorDialog;
import com.alsara.tm.dialogs.DocumentActionsDialog;
import com.alsara.tm.dialogs.NewCommentDialog;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.model.ChecklistItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static com.alsara.tm.activities.ChecklistScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: a checklist item's detail (DetailChecklistActivity, windowType 0): info, comments, photos
 * from the camera, the documents (show, share, draw, delete) and the item returned to the list;
 * against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class DetailChecklistTest {

    /**
     * Item names as the checklist rows show them; detail() and openDetail find rows by this text.
     */
    private static final String CRACK = "Paramentos sin fisuras";  // Salón; KO, a comment, server photo 2
    private static final String SEALS = "Sanitarios sellados";  // Baño principal; nothing yet

    private Application app;
    /**
     * Opened in setUp. Every detail in a test is started from it, and ok() results can be returned
     * to it.
     */
    private ChecklistActivity checklist;

    /**
     * Once per class; resetApp in setUp then runs before every test.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        StandIn.resetApp();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandIn.logIn(app, "obra", "obra1234");
        installCamera(app);
        // The OBRA checklist is opened through the actions screen for PRODUCT_ID, as a user would
        // reach it.
        checklist = openChecklist(openActions(app, PRODUCT_ID), "CHECKLIST OBRA");
    }

    /** Opens the detail of an item of the OBRA checklist through its plus button. */
    private DetailChecklistActivity detail(String room, String item) throws InterruptedException {
        // Expanding all groups makes the item's row exist before openDetail taps its plus button.
        select(checklist, room);
        expandAll(checklist);
        return openDetail(checklist, item);
    }

    /** Taps the OK button and reads back the item the screen returns. */
    private ChecklistItem ok(DetailChecklistActivity detail) {
        // The result Intent holds the item as JSON under json_string. extractChecklistJson gives a
        // list, and the item is its first entry.
        detail.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        String json = shadowOf(detail).getResultIntent().getStringExtra("json_string");
        return new JsonHandler(app).extractChecklistJson(json).get(0);
    }

    /** Taps a document and opens the DocumentActionsDialog it starts. */
    private DocumentActionsDialog documentActions(DetailChecklistActivity detail, int position) {
        // Tapping a document must start DocumentActionsDialog for a result, and that Intent is
        // built into the dialog.
        tapDocument(detail, position);
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(DocumentActionsDialog.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DocumentActionsDialog.class, started).setup().get();
    }

    /** Chooses an action of the DocumentActionsDialog and hands it to the detail. */
    private void act(DetailChecklistActivity detail, DocumentActionsDialog dialog, int buttonId) throws InterruptedException {
        // After the dialog's result reaches the detail, the test waits for the detail's progress
        // count to reach 0. That way a file the action prepares, such as TMP/tmp.jpg for show, is
        // ready before the next started Intent is read.
        dialog.findViewById(buttonId).performClick();
        returnResult(detail, dialog);
        StandIn.waitFor(() -> detail.countProgress == 0);
    }

    private void tapComment(DetailChecklistActivity detail, int position) {
        // Fires the log list's item click with a row view from the adapter, and passes the
        // position as both position and id.
        ListView log = detail.findViewById(R.id.textLogList);
        log.performItemClick(log.getAdapter().getView(position, null, log), position, position);
    }

    /** A finger stroke across the drawing view, from (x1, y1) to (x2, y2). */
    private static void stroke(View view, float x1, float y1, float x2, float y2) {
        // One DOWN at the start point, ten MOVE events at even steps, then UP at the end. For x1 =
        // 10 and x2 = 330, step 5 moves to 170.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 11, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static View drawingView(DrawActivity draw) {
        // The drawing surface is the first child of R.id.layout.
        return ((ViewGroup) draw.findViewById(R.id.layout)).getChildAt(0);
    }

    /** Pixels of a row of the image that are clearly coloured as the test asks (blue, or any not white). */
    private static int coloured(BufferedImage image, int row, boolean blueOnly) {
        // Blue needs blue above 150 with red and green below 100; not white needs any channel
        // below 200. White (255, 255, 255) counts in neither mode, and these margins absorb JPEG
        // noise.
        int count = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            Color c = new Color(image.getRGB(x, row));
            boolean blue = c.getBlue() > 150 && c.getRed() < 100 && c.getGreen() < 100;
            boolean notWhite = c.getRed() < 200 || c.getGreen() < 200 || c.getBlue() < 200;
            if (blueOnly ? blue : notWhite) {
                count++;
            }
        }
        return count;
    }

    /**
     * The detail shows product, room, item and the server comment, with plus, OK and comment
     * buttons visible.
     */
    @Test
    public void itemInfoCommentAndServerDocumentAreShown() throws Exception {
        DetailChecklistActivity detail = detail("Salón", CRACK);
        assertEquals(0, detail.getIntent().getIntExtra("windowType", -1));
        assertEquals(PRODUCT_NAME, text(detail, R.id.productName));
        assertEquals("Salón", text(detail, R.id.roomName));
        assertEquals(CRACK, text(detail, R.id.itemName));
        assertEquals(Arrays.asList("10/01/2025 JPEREZ: fisura junto a la ventana del salón"), comments(detail));
        for (int id : new int[]{R.id.plus_button, R.id.ok_button, R.id.comment_button}) {
            assertEquals(View.VISIBLE, detail.findViewById(id).getVisibility());
        }

        // the server photo, as the thumbnail tmfile gives
        assertEquals(1, documentCount(detail));
        RecyclerView strip = detail.findViewById(R.id.imageListView);
        ImageButton thumbnail = strip.getChildAt(0).findViewById(R.id.imageInList);
        // The strip shows the tmfile thumbnail, 160 px wide, not the full 320 px file read in the
        // show test.
        assertEquals(160, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        detail.findViewById(R.id.infoButton).performClick();
        // latestAlert gives the alert as "title | message".
        assertEquals("Info | Comprobar que paredes y techos no tienen fisuras ni desconchones.", latestAlert());
    }

    @Test
    public void commentsAreAddedEditedAndDeletedByAnEmptyEdit() throws Exception {
        DetailChecklistActivity detail = detail("Salón", CRACK);
        addComment(detail, "Revisar de nuevo");
        assertEquals(Arrays.asList("10/01/2025 JPEREZ: fisura junto a la ventana del salón", "Revisar de nuevo"), comments(detail));

        tapComment(detail, 1);
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        NewCommentDialog dialog = Robolectric.buildActivity(NewCommentDialog.class, edit).setup().get();
        assertEquals(app.getString(R.string.title_edit_comments_dialog), text(dialog, R.id.view_title));
        EditText field = dialog.findViewById(R.id.description);
        assertEquals("Revisar de nuevo", field.getText().toString());
        field.setText("Revisada, sin cambios");
        dialog.findViewById(R.id.ok_button).performClick();
        returnResult(detail, dialog);
        assertEquals(Arrays.asList("10/01/2025 JPEREZ: fisura junto a la ventana del salón", "Revisada, sin cambios"), comments(detail));

        tapComment(detail, 0);
        NewCommentDialog emptied = Robolectric.buildActivity(NewCommentDialog.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) emptied.findViewById(R.id.description)).setText("");
        emptied.findViewById(R.id.ok_button).performClick();
        returnResult(detail, emptied);
        assertEquals(Arrays.asList("Revisada, sin cambios"), comments(detail));

        // OK returns the item to the list, which shows it again in the next detail
        ChecklistItem returned = ok(detail);
        // The returned log keeps the remaining comment followed by two line breaks.
        assertEquals("Revisada, sin cambios\n\n", returned.getLog());
        returnResult(checklist, detail);
        assertEquals(Arrays.asList("Revisada, sin cambios"), comments(openDetail(checklist, CRACK)));
    }

    @Test
    public void cameraPhotoWithItsDescriptionIsAddedAndReturnedToTheList() throws Exception {
        DetailChecklistActivity detail = detail("Baño principal", SEALS);
        // Before any photo, the item's plus button on the checklist shows plus_off.
        assertEquals("plus_off", image(checklist, SEALS, R.id.plus_button));
        assertEquals(0, documentCount(detail));

        File photo = takePhoto(detail, "Sellado del plato de ducha", false);
        assertEquals(1, documentCount(detail));
        // The description is stored next to the photo as a .txt file named after it in the app's
        // files directory.
        String name = photo.getName().replace(".jpg", "");
        assertEquals("Sellado del plato de ducha", new String(Files.readAllBytes(
                new File(app.getFilesDir(), name + ".txt").toPath()), "UTF-8"));
        DocumentActionsDialog actions = documentActions(detail, 0);
        assertEquals("Sellado del plato de ducha", text(actions, R.id.document_description));
        assertEquals(View.VISIBLE, actions.findViewById(R.id.draw_button).getVisibility());
        assertEquals(View.VISIBLE, actions.findViewById(R.id.delete_button).getVisibility());

        ChecklistItem returned = ok(detail);
        // The new photo travels with the item as a local path marked not uploaded.
        assertEquals(Arrays.asList(photo.getPath()), returned.getLocalPhotos());
        assertEquals(Arrays.asList(false), returned.getLocalPhotosUploaded());
        returnResult(checklist, detail);
        // Once the item is returned, the checklist shows plus_on, and a reopened detail still
        // lists the photo with its description.
        assertEquals("plus_on", image(checklist, SEALS, R.id.plus_button));
        DetailChecklistActivity again = openDetail(checklist, SEALS);
        assertEquals(1, documentCount(again));
        assertEquals("Sellado del plato de ducha", documentActions(again, 0).getIntent().getStringExtra("description"));
    }

    @Test
    public void serverDocumentIsShownAndSharedThroughTheFileProvider() throws Exception {
        DetailChecklistActivity detail = detail("Salón", CRACK);
        DocumentActionsDialog actions = documentActions(detail, 0);
        assertEquals("fisura_salon.jpg", text(actions, R.id.document_name));
        assertEquals("Fisura junto a la ventana", text(actions, R.id.document_description));

        act(detail, actions, R.id.show_button);
        Intent view = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.alsara.tm.fileprovider/tmp/tmp.jpg"), view.getData());
        assertEquals("image/jpeg", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the whole file, not the thumbnail
        assertEquals(320, ImageIO.read(new File(app.getFilesDir(), "TMP/tmp.jpg")).getWidth());

        act(detail, documentActions(detail, 0), R.id.share_button);
        Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose stream is the same FileProvider Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.alsara.tm.fileprovider/tmp/tmp.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", send.getType());
    }

    @Test
    public void drawingInTheChosenColourReplacesTheServerPhotoByANewOne() throws Exception {
        DetailChecklistActivity detail = detail("Salón", CRACK);
        act(detail, documentActions(detail, 0), R.id.draw_button);
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(DrawActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bitmaptodraw.jpg", started.getStringExtra("path"));
        // local false marks a server document copied to bitmaptodraw.jpg.
        assertFalse(started.getBooleanExtra("local", true));
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, started).setup().get();
        idle();

        draw.findViewById(R.id.colorButton).performClick();
        ChooseColorDialog colours = Robolectric.buildActivity(ChooseColorDialog.class,
                shadowOf(draw).getNextStartedActivityForResult().intent).setup().get();
        colours.findViewById(R.id.blue_button).performClick();
        // The colour dialog returns its choice as the int extra COLOR.
        assertEquals(3, shadowOf(colours).getResultIntent().getIntExtra("COLOR", -1));
        returnResult(draw, colours);
        // deleting starts again in the chosen colour, which an undo's replay keeps
        draw.findViewById(R.id.deleteButton).performClick();
        View canvas = drawingView(draw);
        // Two blue strokes at half and a quarter of the height. Undo removes the second one, so
        // the saved image has a blue middle row (over 200 of 320 px) and row 5 stays clear.
        stroke(canvas, 10, canvas.getHeight() / 2f, canvas.getWidth() - 10, canvas.getHeight() / 2f);
        stroke(canvas, 10, canvas.getHeight() / 4f, canvas.getWidth() - 10, canvas.getHeight() / 4f);
        draw.findViewById(R.id.undoButton).performClick();
        draw.findViewById(R.id.saveButton).performClick();
        assertEquals("bitmapWithDrawings.jpg", shadowOf(draw).getResultIntent().getStringExtra("path"));
        returnResult(detail, draw);

        // the drawn copy is a new photo with the old description; the server photo goes
        assertEquals(1, documentCount(detail));
        DocumentActionsDialog actions = documentActions(detail, 0);
        // The drawn copy has no server name, so the dialog gets none.
        assertNull(actions.getIntent().getStringExtra("name"));
        assertEquals("Fisura junto a la ventana", actions.getIntent().getStringExtra("description"));
        ChecklistItem returned = ok(detail);
        // Server document "2" leaves filesId and moves to documentsToDelete, while the drawn copy
        // stays as a local, not-uploaded photo.
        assertTrue(returned.getFilesId().isEmpty());
        assertEquals(Arrays.asList("2"), returned.getDocumentsToDelete());
        assertEquals(Arrays.asList(false), returned.getLocalPhotosUploaded());
        BufferedImage drawn = ImageIO.read(new File(returned.getLocalPhotos().get(0)));
        assertEquals(320, drawn.getWidth());
        assertTrue(coloured(drawn, drawn.getHeight() / 2, true) > 200);
        assertEquals(0, coloured(drawn, 5, true));
    }

    @Test
    public void drawingOnANewPhotoOverwritesItsFileAndUndoTakesBackAStroke() throws Exception {
        DetailChecklistActivity detail = detail("Baño principal", SEALS);
        // Choosing draw in the photo dialog starts DrawActivity on the local file.
        File photo = takePhoto(detail, "Junta", true);  // "draw" in the photo dialog
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertTrue(started.getBooleanExtra("local", false));
        assertEquals(photo.getPath(), started.getStringExtra("path"));
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, started).setup().get();
        idle();

        // the photo (4:3) shows centred in the drawing area: one stroke a sixth from its top, one
        // a sixth from its bottom
        View canvas = drawingView(draw);
        // The 4:3 photo fills the width and is centred vertically. For a 360×1000 canvas: shown =
        // 270, top = 365 + 45 = 410 and bottom = 410 + 180 = 590, a sixth and five sixths down the
        // photo.
        float shown = canvas.getWidth() * 3 / 4f;
        float top = (canvas.getHeight() - shown) / 2 + shown / 6;
        float bottom = top + shown * 4 / 6;
        stroke(canvas, 10, top, canvas.getWidth() - 10, top);
        stroke(canvas, 10, bottom, canvas.getWidth() - 10, bottom);
        // Back while drawing asks before discarding; the negative answer keeps the screen open.
        draw.onBackPressed();
        assertEquals(app.getString(R.string.discard_title) + " | " + app.getString(R.string.discard_message_draw), latestAlert());
        answerAlert(DialogInterface.BUTTON_NEGATIVE);
        // Undo drops the lower stroke. The 40 px file is overwritten in place, so its row at 1/6
        // is coloured and its row at 5/6 is not.
        draw.findViewById(R.id.undoButton).performClick();
        draw.findViewById(R.id.saveButton).performClick();
        returnResult(detail, draw);

        assertEquals(1, documentCount(detail));
        BufferedImage drawn = ImageIO.read(photo);
        assertEquals(40, drawn.getWidth());
        assertTrue(coloured(drawn, Math.round(drawn.getHeight() / 6f), false) > 20);
        assertEquals(0, coloured(drawn, Math.round(drawn.getHeight() * 5 / 6f), false));
        assertEquals(Arrays.asList(false), ok(detail).getLocalPhotosUploaded());
    }

    @Test
    public void deletingAskedDocumentsKeepsTheOtherNewPhotos() throws Exception {
        DetailChecklistActivity detail = detail("Salón", CRACK);
        File first = takePhoto(detail, "uno", false);
        File second = takePhoto(detail, "dos", false);
        // The server document is at 0 and the new photos follow in order, so position 1 is "uno".
        assertEquals(3, documentCount(detail));  // the server photo, then the new ones

        act(detail, documentActions(detail, 1), R.id.delete_button);
        // A new photo has no name, so the question shows none, with its description after the bar.
        assertEquals("¿Realmente desea borrar el documento ? | uno", latestAlert());
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        act(detail, documentActions(detail, 0), R.id.delete_button);
        assertEquals("¿Realmente desea borrar el documento fisura_salon.jpg? | Fisura junto a la ventana", latestAlert());
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, documentCount(detail));

        ChecklistItem returned = ok(detail);
        assertEquals(Arrays.asList(second.getPath()), returned.getLocalPhotos());
        assertEquals(Arrays.asList(false), returned.getLocalPhotosUploaded());
        assertTrue(returned.getFilesId().isEmpty());
        assertEquals(Arrays.asList("2"), returned.getDocumentsToDelete());
        assertTrue(first.exists());  // only dropped from the item
    }

    @Test
    public void aPermissionRequestAnsweredWithNoResultsLeavesTheScreenWorking() throws Exception {
        select(checklist, "Salón");
        expandAll(checklist);
        tap(checklist, CRACK, R.id.plus_button);
        DetailChecklistActivity detail = Robolectric.buildActivity(DetailChecklistActivity.class,
                shadowOf(checklist).getNextStartedActivityForResult().intent).setup().get();
        // the request is interrupted: the platform hands back empty arrays
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(detail.isFinishing());
        assertEquals(CRACK, text(detail, R.id.itemName));
    }

    @Test
    public void backAsksBeforeDroppingAddedPhotos() throws Exception {
        DetailChecklistActivity untouched = detail("Baño principal", SEALS);
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());

        DetailChecklistActivity detail = openDetail(checklist, SEALS);
        takePhoto(detail, "Junta", false);
        detail.onBackPressed();
        assertEquals(app.getString(R.string.discard_title) + " | " + app.getString(R.string.discard_message_1)
                + app.getString(R.string.discard_message_2) + 1 + app.getString(R.string.discard_message_3), latestAlert());
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
    }
}
