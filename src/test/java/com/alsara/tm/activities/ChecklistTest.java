/*
 * Drives the checklist screens under Robolectric against the StandIn service. Each UI test logs
 * in, opens a product's actions screen, and presses a checklist action. It then answers, filters,
 * details or sends items through the helpers imported from ChecklistScreens. Finally it checks the
 * views, the alert text and the upload files left in the app's files folder. The last tests call
 * JsonHandler directly to pin down its filtering and the upload JSON it writes. StandIn is started
 * once for the class and reset before every test, and the expected counts such as 4/8 rest on that
 * reset.
 */
package com.alsara.tm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.dialogs.FilterChecklistDialog;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.TMFileHandler;
import com.alsara.tm.model.ChecklistItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import static com.alsara.tm.activities.ChecklistScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: answer a product's checklist (OBRA, SAC, ENTREGA), filter it and send it; against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")  // tall enough to show a room's whole list
public class ChecklistTest {

    /**
     * The Robolectric application; queued() and readQueued() list its files folder, where the
     * upload files are written.
     */
    private Application app;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once for the whole class; the per-test reset in setUp is what keeps tests apart.
        StandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        // The reset comes first, so each test logs in and reads answers from the same starting
        // state.
        StandIn.resetApp();
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen opens, so taking photos and reading or writing pictures does
        // not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same user and password appear later as the username and password fields of the
        // checklist upload file.
        StandIn.logIn(app, "obra", "obra1234");
    }

    /**
     * The counter reads "answered/total" for the whole checklist; for the seeded product that is
     * "4/8", 4 of 8 items answered.
     */
    private String counter(ChecklistActivity checklist) {
        return text(checklist, R.id.answerCounter);
    }

    /**
     * Looks up the visible row whose name is header and reads one of its stat views. It only works
     * while that header is in the list for the current spinner entry.
     */
    private String stat(ChecklistActivity checklist, String header, int id) {
        return ((TextView) row(checklist, header).findViewById(id)).getText().toString();
    }

    /** The upload files waiting in the app's files folder, by kind. */
    private List<String> queued() {
        // Strips the trailing digits, so a file named JSON_CHECKLIST_ followed by a number counts
        // as "JSON_CHECKLIST_". Sorting makes the asserted order independent of directory listing
        // order. Duplicates are kept, so two queued checklists would appear twice.
        List<String> kinds = new ArrayList<>();
        for (String name : app.getFilesDir().list()) {
            if (name.startsWith("JSON_")) {
                kinds.add(name.replaceAll("\\d+$", ""));
            }
        }
        kinds.sort(null);
        return kinds;
    }

    @Test
    public void obraChecklistOpensFromTheActionsScreenWithTheStoredAnswers() throws Exception {
        ActionsActivity actions = openActions(app, PRODUCT_ID);
        ChecklistActivity checklist = openChecklist(actions, "CHECKLIST OBRA");
        Intent started = checklist.getIntent();
        // The actions screen passes the text id, the numeric id and the checklist type to the
        // checklist screen.
        assertEquals("LO1-B1-1A", started.getStringExtra("productId"));
        assertEquals(10101L, started.getLongExtra("numericProductId", 0));
        assertEquals("OBRA", started.getStringExtra("checklistType"));

        assertEquals(app.getString(R.string.obra_checklist), text(checklist, R.id.obra_or_sac));
        assertEquals(PRODUCT_NAME, text(checklist, R.id.productName));
        assertEquals("4/8", counter(checklist));
        assertEquals(View.GONE, checklist.findViewById(R.id.off_line).getVisibility());
        assertTrue(checklist.findViewById(R.id.sendButton).isEnabled());
        // The button of the mode in use is disabled: rooms mode shows rooms in the spinner, with
        // chapters as headers.
        assertFalse(checklist.findViewById(R.id.roomsButton).isEnabled());
        assertEquals(Arrays.asList("Baño principal", "Cocina", "Dormitorio 1", "Salón"), spinnerEntries(checklist));

        select(checklist, "Salón");
        assertEquals(Arrays.asList("Albañilería", "Electricidad"), names(checklist));
        // Selection stats are answered/total children of the header. Albañilería has 2 of 2
        // answered, one OK and one KO, and one item carries incidences.
        assertEquals("2/2", stat(checklist, "Albañilería", R.id.childs_selection_stats));
        assertEquals("1", stat(checklist, "Albañilería", R.id.childs_ok_stats));
        assertEquals("1", stat(checklist, "Albañilería", R.id.childs_error_stats));
        assertEquals("1", stat(checklist, "Albañilería", R.id.childs_incidences_stats));
        // expandAll opens every header; child rows are listed by names() with a "- " prefix, and
        // headers without it.
        expandAll(checklist);
        assertEquals(Arrays.asList("Albañilería", "- Solado sin piezas rotas ni desniveladas", "- Paramentos sin fisuras",
                "Electricidad", "- Mecanismos eléctricos instalados y nivelados"), names(checklist));
        // image() reports the drawable shown on a button, ending in _on or _off.
        assertEquals("ok_on", image(checklist, "Solado sin piezas rotas ni desniveladas", R.id.ok_button));
        assertEquals("ko_on", image(checklist, "Paramentos sin fisuras", R.id.ko_button));
        assertEquals("plus_on", image(checklist, "Paramentos sin fisuras", R.id.plus_button));
        // The previous-incidence marker shows only on the item that had incidences before.
        assertEquals(View.VISIBLE, row(checklist, "Paramentos sin fisuras").findViewById(R.id.previousIncidenceImage).getVisibility());
        assertEquals("na_on", image(checklist, "Mecanismos eléctricos instalados y nivelados", R.id.na_button));
        assertEquals("plus_off", image(checklist, "Mecanismos eléctricos instalados y nivelados", R.id.plus_button));
    }

    @Test
    public void answerAnItemOkKoNaAndClearIt() throws Exception {
        ChecklistActivity checklist = openChecklist(openActions(app, PRODUCT_ID), "CHECKLIST OBRA");
        String item = "Sanitarios sellados";
        // Without select(), the first room of the spinner, Baño principal, is shown.
        expandAll(checklist);  // Baño principal, the first room
        assertEquals("ok_off", image(checklist, item, R.id.ok_button));

        // An OK on an open item raises the counter from 4/8 to 5/8 and its header's stats from 0/1
        // to 1/1.
        tap(checklist, item, R.id.ok_button);
        assertEquals("ok_on", image(checklist, item, R.id.ok_button));
        assertEquals("5/8", counter(checklist));
        assertEquals("1/1", stat(checklist, "Fontanería", R.id.childs_selection_stats));
        assertEquals("1", stat(checklist, "Fontanería", R.id.childs_ok_stats));

        // KO replaces OK on the same item, so the counter stays at 5/8 and only the OK/KO stats
        // move.
        tap(checklist, item, R.id.ko_button);
        assertEquals("ok_off", image(checklist, item, R.id.ok_button));
        assertEquals("ko_on", image(checklist, item, R.id.ko_button));
        assertEquals("5/8", counter(checklist));
        assertEquals("1", stat(checklist, "Fontanería", R.id.childs_error_stats));

        tap(checklist, item, R.id.ko_button);  // the same answer again clears it
        assertEquals("ko_off", image(checklist, item, R.id.ko_button));
        assertEquals("4/8", counter(checklist));
        assertEquals("0/1", stat(checklist, "Fontanería", R.id.childs_selection_stats));

        // NA counts as an answer too, so the counter goes back to 5/8.
        tap(checklist, item, R.id.na_button);
        assertEquals("na_on", image(checklist, item, R.id.na_button));
        assertEquals("5/8", counter(checklist));
    }

    @Test
    public void headerNaAnswersTheOpenItemsOfARoomSection() throws Exception {
        ChecklistActivity checklist = openChecklist(openActions(app, PRODUCT_ID), "CHECKLIST SAC");
        assertEquals(app.getString(R.string.sac_checklist), text(checklist, R.id.obra_or_sac));
        // The SAC checklist of this product starts with no stored answers: 0 of 6.
        assertEquals("0/6", counter(checklist));
        select(checklist, "Dormitorio 1");
        expandAll(checklist);
        assertEquals(Arrays.asList("Carpintería", "- Persianas funcionan correctamente", "- Armario empotrado completo"),
                names(checklist));

        // The header's NA answers both open children, so the counter goes from 0/6 to 2/6.
        tap(checklist, "Carpintería", R.id.na_button);
        assertEquals("na_on", image(checklist, "Carpintería", R.id.na_button));
        assertEquals("na_on", image(checklist, "Persianas funcionan correctamente", R.id.na_button));
        assertEquals("na_on", image(checklist, "Armario empotrado completo", R.id.na_button));
        assertEquals("2/2", stat(checklist, "Carpintería", R.id.childs_selection_stats));
        assertEquals("2/6", counter(checklist));

        tap(checklist, "Carpintería", R.id.na_button);  // all NA: the header's NA clears them
        assertEquals("na_off", image(checklist, "Armario empotrado completo", R.id.na_button));
        assertEquals("0/6", counter(checklist));

        // an OK (or KO) answer is kept; only the open items become NA
        tap(checklist, "Persianas funcionan correctamente", R.id.ok_button);
        // With one child OK, the header's NA fills only the open child. The header's own NA stays
        // off because not all children are NA, and the counter is 2/6: one OK plus one NA.
        tap(checklist, "Carpintería", R.id.na_button);
        assertEquals("ok_on", image(checklist, "Persianas funcionan correctamente", R.id.ok_button));
        assertEquals("na_on", image(checklist, "Armario empotrado completo", R.id.na_button));
        assertEquals("na_off", image(checklist, "Carpintería", R.id.na_button));
        assertEquals("2/6", counter(checklist));
    }

    @Test
    public void perChapterModeGroupsByQuestionAndShowsTheRooms() throws Exception {
        // This action label opens the checklist of type ENTREGA.
        ChecklistActivity checklist = openChecklist(openActions(app, PRODUCT_ID), "AUDITORÍA DE EQUIPAMIENTOS Y SUMINISTROS");
        assertEquals(app.getString(R.string.entrega_checklist), text(checklist, R.id.obra_or_sac));
        assertEquals("ENTREGA", checklist.getIntent().getStringExtra("checklistType"));

        // In chapters mode the spinner lists chapters, each header is a question, and its children
        // are the rooms where it is asked.
        checklist.findViewById(R.id.chaptersButton).performClick();
        idle();
        assertTrue(checklist.findViewById(R.id.roomsButton).isEnabled());
        assertFalse(checklist.findViewById(R.id.chaptersButton).isEnabled());
        assertEquals(Arrays.asList("Equipamiento", "Suministros"), spinnerEntries(checklist));
        expandAll(checklist);
        assertEquals(Arrays.asList("Caldera o aerotermia en marcha", "- Cocina", "Electrodomésticos instalados", "- Cocina",
                "Videoportero operativo", "- Vestíbulo"), names(checklist));
        // A question header in this mode shows no NA button, so the hidden view keeps its place in
        // the row.
        assertEquals(View.INVISIBLE, row(checklist, "Videoportero operativo").findViewById(R.id.na_button).getVisibility());
        // Answering a room child answers that question for that room only: 1 of 5 items.
        tap(checklist, "Vestíbulo", R.id.ok_button);
        assertEquals("ok_on", image(checklist, "Vestíbulo", R.id.ok_button));
        assertEquals("1/5", counter(checklist));

        // Back in rooms mode, the first room, Cocina, is shown. Its Equipamiento header is still
        // 0/2, because the answer given was for Vestíbulo.
        checklist.findViewById(R.id.roomsButton).performClick();
        idle();
        assertEquals(Arrays.asList("Cocina", "Vestíbulo"), spinnerEntries(checklist));
        assertEquals(Arrays.asList("Equipamiento"), names(checklist));
        assertEquals("0/2", stat(checklist, "Equipamiento", R.id.childs_selection_stats));
    }

    @Test
    public void filterDialogLeavesOnlyTheKoItems() throws Exception {
        ChecklistActivity checklist = openChecklist(openActions(app, PRODUCT_ID), "CHECKLIST OBRA");
        select(checklist, "Salón");

        // The filter opens FilterChecklistDialog for a result. The test builds that activity
        // itself from the recorded intent and hands its result back with returnResult.
        checklist.findViewById(R.id.filterButton).performClick();
        Intent started = shadowOf(checklist).getNextStartedActivityForResult().intent;
        assertEquals(FilterChecklistDialog.class.getName(), started.getComponent().getClassName());
        FilterChecklistDialog dialog = Robolectric.buildActivity(FilterChecklistDialog.class, started).setup().get();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonShowAll)).isChecked());
        dialog.findViewById(R.id.radioButtonShowWrong).performClick();
        dialog.findViewById(R.id.ok_button).performClick();
        returnResult(checklist, dialog);

        expandAll(checklist);
        // Only Salón's KO item is left, under its own header; Electricidad has no KO item and
        // drops out.
        assertEquals(Arrays.asList("Albañilería", "- Paramentos sin fisuras"), names(checklist));
        assertEquals("4/8", counter(checklist));  // the counter is of the whole checklist

        checklist.findViewById(R.id.filterButton).performClick();
        Intent again = shadowOf(checklist).getNextStartedActivityForResult().intent;
        // The filter in use goes back to the dialog as FILTER_TYPE 1, and the dialog opens with
        // the show-wrong choice checked.
        assertEquals(1, again.getIntExtra("FILTER_TYPE", -1));
        FilterChecklistDialog second = Robolectric.buildActivity(FilterChecklistDialog.class, again).setup().get();
        assertTrue(((RadioButton) second.findViewById(R.id.radioButtonShowWrong)).isChecked());
    }

    @Test
    public void sentAnswersCommentAndPhotoReachTheStandInAndComeBackOnTheNextLoad() throws Exception {
        // Lets takePhoto get a picture back from a camera intent.
        installCamera(app);
        // another product than the other tests', which read the seed's answers
        ActionsActivity actions = openActions(app, "LO1-B1-1B");
        ChecklistActivity checklist = openChecklist(actions, "CHECKLIST OBRA");
        Intent checklistIntent = checklist.getIntent();
        // Product LO1-B1-1B has no stored answers, so its count starts at 0 of 8.
        assertEquals("0/8", counter(checklist));
        expandAll(checklist);
        tap(checklist, "Sanitarios sellados", R.id.ok_button);

        DetailChecklistActivity detail = openDetail(checklist, "Sanitarios sellados");
        takePhoto(detail, "Sellado del plato de ducha", false);
        addComment(detail, "Sellado correcto");
        // Confirming the detail sends its result back, and the item's plus button then shows it
        // carries detail.
        detail.findViewById(R.id.ok_button).performClick();
        returnResult(checklist, detail);
        assertEquals("plus_on", image(checklist, "Sanitarios sellados", R.id.plus_button));
        // leaving now would drop the photo, and the question says so
        checklist.onBackPressed();
        // Alert text is "title | message"; the message counts the photos added and not yet sent,
        // here 1.
        assertEquals(app.getString(R.string.discard_title)
                + " | Los cambios no enviados se perderán. Se perderán también 1 fotos añadidas. ¿Desea salir?", latestAlert());
        // The negative answer keeps the screen open with its changes.
        answerAlert(DialogInterface.BUTTON_NEGATIVE);

        // With 1 of 8 answered, send first warns that the checklist is incomplete; the positive
        // answer sends it anyway.
        checklist.findViewById(R.id.sendButton).performClick();
        assertEquals(app.getString(R.string.incomplete_checklist) + " | " + app.getString(R.string.incomplete_checklist_message),
                latestAlert());
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        // Waits until the screen finishes after the send before checking its result and the files
        // it wrote.
        StandIn.waitFor(checklist::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(checklist).getResultCode());
        // One checklist file and one image file for the new photo wait in the files folder.
        assertEquals(Arrays.asList("JSON_CHECKLIST_", "JSON_IMAGE_"), queued());

        // while they wait, the screen shows the stored copy with the answers just sent
        ChecklistActivity waiting = openChecklist(checklistIntent);
        assertTrue(text(waiting, R.id.off_line).startsWith("Enviando, trabajando con datos almacenados hace "));
        assertEquals("1/8", counter(waiting));

        // the actions screen starts the uploads when the checklist closes with OK
        returnResult(actions, checklist);
        StandIn.waitFor(() -> queued().isEmpty());

        // A fresh load from the service shows no offline notice and returns the answer, the photo
        // and the comment that were uploaded.
        ChecklistActivity later = openChecklist(actions, "CHECKLIST OBRA");
        assertEquals(View.GONE, later.findViewById(R.id.off_line).getVisibility());
        assertEquals("1/8", counter(later));
        expandAll(later);
        assertEquals("ok_on", image(later, "Sanitarios sellados", R.id.ok_button));
        DetailChecklistActivity sent = openDetail(later, "Sanitarios sellados");
        assertEquals(1, documentCount(sent));
        tapDocument(sent, 0);
        // Tapping the document starts a dialog for a result, whose extras carry the photo's
        // description and its JPEG_ name.
        Intent actionsDialog = shadowOf(sent).getNextStartedActivityForResult().intent;
        assertEquals("Sellado del plato de ducha", actionsDialog.getStringExtra("description"));
        assertTrue(actionsDialog.getStringExtra("name").startsWith("JPEG_"));
        assertEquals(Arrays.asList("Sellado correcto"), comments(sent));
    }

    // ---- the rules the jobs rest on

    @Test
    public void reopeningRestoresTheLastModeAndEntryOfThatChecklistType() throws Exception {
        ActionsActivity actions = openActions(app, PRODUCT_ID);
        ChecklistActivity checklist = openChecklist(actions, "CHECKLIST OBRA");
        checklist.findViewById(R.id.chaptersButton).performClick();
        idle();
        select(checklist, "Fontanería");
        expandAll(checklist);
        // Answering in chapters mode stores the mode and the spinner entry for the OBRA checklist
        // of this product.
        tap(checklist, "Baño principal", R.id.ok_button);

        // Reopening restores chapters mode, with chaptersButton disabled, and Fontanería in the
        // spinner.
        ChecklistActivity again = openChecklist(actions, "CHECKLIST OBRA");
        assertFalse(again.findViewById(R.id.chaptersButton).isEnabled());
        assertEquals("Fontanería", ((Spinner) again.findViewById(R.id.spinnerRoomsOrChapters)).getSelectedItem());
        // the answered item's section is opened again
        assertTrue(names(again).contains("- Baño principal"));

        // the SAC checklist keeps its own last position
        ChecklistActivity sac = openChecklist(actions, "CHECKLIST SAC");
        assertFalse(sac.findViewById(R.id.roomsButton).isEnabled());
        assertEquals("Baño principal", ((Spinner) sac.findViewById(R.id.spinnerRoomsOrChapters)).getSelectedItem());
    }

    @Test
    public void backAsksBeforeDroppingAnsweredItems() throws Exception {
        ActionsActivity actions = openActions(app, PRODUCT_ID);
        // With nothing changed, back finishes at once with no question.
        ChecklistActivity untouched = openChecklist(actions, "CHECKLIST OBRA");
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());

        ChecklistActivity checklist = openChecklist(actions, "CHECKLIST OBRA");
        expandAll(checklist);
        tap(checklist, "Sanitarios sellados", R.id.ko_button);
        checklist.onBackPressed();
        // After a change, back asks first. Negative keeps the screen; positive finishes it with
        // RESULT_CANCELED and queues no upload.
        assertEquals(app.getString(R.string.discard_title) + " | " + app.getString(R.string.discard_message_1), latestAlert());
        answerAlert(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(checklist.isFinishing());
        checklist.onBackPressed();
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(checklist.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(checklist).getResultCode());
        assertTrue(queued().isEmpty());
    }

    @Test
    public void offlineTheStoredCopyIsShownAndTheDetailIsToldSo() throws Exception {
        ActionsActivity actions = openActions(app, PRODUCT_ID);
        // The online open stores a local copy; the offline open below depends on that copy.
        openChecklist(actions, "CHECKLIST OBRA");  // online: the answer is stored
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen treats itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        ChecklistActivity checklist = openChecklist(actions, "CHECKLIST OBRA");
        String notice = text(checklist, R.id.off_line);
        assertTrue(notice, notice.startsWith("OFF-LINE, trabajando con datos almacenados hace "));
        assertEquals("4/8", counter(checklist));
        select(checklist, "Salón");
        expandAll(checklist);
        // The plus button opens the detail, whose intent carries the offline flag and the same
        // notice text as the checklist.
        tap(checklist, "Paramentos sin fisuras", R.id.plus_button);
        Intent detail = shadowOf(checklist).getNextStartedActivityForResult().intent;
        assertTrue(detail.getBooleanExtra("off_line", false));
        assertEquals(notice, detail.getStringExtra("off_line_message"));
    }

    @Test
    public void sendAsksAsFullOnceEveryItemIsAnswered() throws Exception {
        // Header NAs answer every item: Equipamiento in Cocina, then Suministros and Equipamiento
        // in Vestíbulo, giving 5 of 5.
        ChecklistActivity checklist = openChecklist(openActions(app, PRODUCT_ID), "AUDITORÍA DE EQUIPAMIENTOS Y SUMINISTROS");
        tap(checklist, "Equipamiento", R.id.na_button);  // Cocina
        select(checklist, "Vestíbulo");
        tap(checklist, "Suministros", R.id.na_button);
        tap(checklist, "Equipamiento", R.id.na_button);
        assertEquals("5/5", counter(checklist));

        checklist.findViewById(R.id.sendButton).performClick();
        // A fully answered checklist gets its own confirmation; answering negative sends nothing
        // and keeps the screen open.
        assertEquals(app.getString(R.string.full_checklist) + " | " + app.getString(R.string.full_checklist_message), latestAlert());
        answerAlert(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(checklist.isFinishing());
        assertTrue(queued().isEmpty());
    }

    /**
     * Builds an item whose question is "q" plus recId, with the given room, chapter, answer and
     * count of previous incidences; the other strings are empty.
     */
    private static ChecklistItem item(long recId, String room, String chapter, int answer, int incidences) {
        ChecklistItem item = new ChecklistItem(new ArrayList<>(), recId, "q" + recId, "", chapter, "", "", answer, room);
        item.setPreviousIncidences(incidences);
        return item;
    }

    @Test
    public void filtersPickTheEntryOfTheModeThenAllKoUnansweredOrWithIncidences() {
        // filterCheckListItems returns indexes into this list. The second item's room is
        // lowercase, to show that room matching ignores case.
        ArrayList<ChecklistItem> items = new ArrayList<>(Arrays.asList(
                item(1, "Salón", "Albañilería", ChecklistItem.CHECKLIST_KO, 0),
                item(2, "salón", "Pintura", ChecklistItem.CHECKLIST_EMPTY, 2),
                item(3, "Cocina", "Albañilería", ChecklistItem.CHECKLIST_OK, 1),
                item(4, "Salón", "Albañilería", ChecklistItem.CHECKLIST_NA, 0)));
        JsonHandler jh = new JsonHandler(app);
        // In rooms mode, "SALÓN" matches both "Salón" and "salón", so indexes 0, 1 and 3 are kept,
        // while Cocina at index 2 is not.
        assertEquals(Arrays.asList(0, 1, 3), jh.filterCheckListItems(items, true, "SALÓN", JsonHandler.CHECKLIST_SHOW_ALL));
        assertEquals(Arrays.asList(0), jh.filterCheckListItems(items, true, "Salón", JsonHandler.CHECKLIST_SHOW_WRONG));
        assertEquals(Arrays.asList(1), jh.filterCheckListItems(items, true, "Salón", JsonHandler.CHECKLIST_SHOW_EMPTY));
        // Only index 1 has incidences in Salón; index 2 has one too, but it is in Cocina.
        assertEquals(Arrays.asList(1), jh.filterCheckListItems(items, true, "Salón", JsonHandler.CHECKLIST_SHOW_INCIDENCES));
        // In chapters mode the entry matches the chapter, so all three Albañilería items pass
        // whatever their room: indexes 0, 2 and 3.
        assertEquals(Arrays.asList(0, 2, 3), jh.filterCheckListItems(items, false, "Albañilería", JsonHandler.CHECKLIST_SHOW_ALL));
        assertEquals(Arrays.asList(2), jh.filterCheckListItems(items, false, "Albañilería", JsonHandler.CHECKLIST_SHOW_INCIDENCES));
        // Spinner entries are the distinct rooms, sorted. "salón" and "Salón" merge into one
        // entry, and Cocina comes first although it is third in the list.
        assertEquals(Arrays.asList("Cocina", "Salón"), jh.extractChecklistSpinnerItems(items, true));
    }

    @Test
    public void uploadFilesCarryAnswersCommentsDeletionsAndOnlyTheUnsentPhotos() throws Exception {
        // Three JPEG files are written to the app's pictures folder; writeJpeg produces an image
        // that later decodes 40 pixels wide.
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File sent = new File(pictures, "JPEG_20250101_100000.jpg");
        File unsent = new File(pictures, "JPEG_20250101_100001.jpg");
        File unmatched = new File(pictures, "JPEG_20250101_100002.jpg");
        for (File photo : new File[]{sent, unsent, unmatched}) {
            writeJpeg(photo);
        }
        // A .txt file with the photo's base name holds the description that becomes
        // imageDescription.
        new TMFileHandler(app).writeTxtFile("JPEG_20250101_100001.txt", "Fisura ampliada");
        ChecklistItem answered = item(3001, "Salón", "Albañilería", ChecklistItem.CHECKLIST_OK, 0);
        answered.setLog("10/01/2025 JPEREZ: revisado\n\nOtra vez\n\n");
        answered.setDocumentsToDelete(new ArrayList<>(Arrays.asList("7")));
        answered.setLocalPhotos(new ArrayList<>(Arrays.asList(sent.getPath(), unsent.getPath())));
        // The flags run in step with the photos: the first is marked uploaded, so only the second
        // is turned into an image file.
        answered.setLocalPhotosUploaded(new ArrayList<>(Arrays.asList(true, false)));
        // a photo whose flags do not match the photos (the state M5 left) is neither sent nor kept
        ChecklistItem mismatched = item(3002, "Salón", "Albañilería", ChecklistItem.CHECKLIST_EMPTY, 0);
        mismatched.setLocalPhotos(new ArrayList<>(Arrays.asList(unmatched.getPath())));
        // Two flags for one photo: the lists differ in length.
        mismatched.setLocalPhotosUploaded(new ArrayList<>(Arrays.asList(false, false)));
        ArrayList<ChecklistItem> items = new ArrayList<>(Arrays.asList(answered, mismatched));

        JsonHandler jh = new JsonHandler(app);
        // Writes the upload files into the files folder and updates the items' uploaded flags in
        // place.
        jh.createAllJsonsToUpload(items, PRODUCT_ID, "OBRA", "obra", "obra1234");

        assertEquals(Arrays.asList("JSON_CHECKLIST_", "JSON_IMAGE_"), queued());
        JSONObject checklist = new JSONObject(readQueued("JSON_CHECKLIST_"));
        assertEquals(PRODUCT_ID, checklist.getString("itemid"));
        assertEquals("OBRA", checklist.getString("sacobra"));
        assertEquals("obra", checklist.getString("username"));
        assertEquals("obra1234", checklist.getString("password"));
        // Answers are sent as codes, OK as 2 and EMPTY as 0. The log goes as comments verbatim;
        // JSON escapes the slashes and line breaks.
        assertEquals("[{\"recidPregunta\":3001,\"respuesta\":2,\"comments\":\"10\\/01\\/2025 JPEREZ: revisado\\n\\nOtra vez\\n\\n\"},"
                + "{\"recidPregunta\":3002,\"respuesta\":0,\"comments\":\"\"}]", checklist.getJSONArray("preguntas").toString());
        assertEquals("[\"7\"]", checklist.getJSONArray("deletedDocuments").toString());

        JSONObject image = new JSONObject(readQueued("JSON_IMAGE_"));
        assertEquals(PRODUCT_ID, image.getString("itemid"));
        assertEquals(3001, image.getLong("recidPregunta"));
        // The file name is sent without its extension; the extension travels separately as
        // fileType.
        assertEquals("JPEG_20250101_100001", image.getString("fileName"));
        assertEquals("jpg", image.getString("fileType"));
        assertEquals("Fisura ampliada", image.getString("imageDescription"));
        // The MIME decoder accepts line breaks inside the base64; decoding gives back the
        // 40-pixel-wide image that was written.
        BufferedImage content = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(image.getString("base64"))));
        assertEquals(40, content.getWidth());
        // Writing the upload files sets the second photo's flag in the item itself, so a later
        // send would skip it.
        assertEquals(Arrays.asList(true, true), answered.getLocalPhotosUploaded());

        // the stored copy keeps the photos with their flags, and drops those that do not match
        ArrayList<ChecklistItem> stored = jh.extractChecklistJson(jh.updateLocalJson(items, PRODUCT_ID, "OBRA"));
        assertEquals(Arrays.asList(sent.getPath(), unsent.getPath()), stored.get(0).getLocalPhotos());
        assertEquals(Arrays.asList(true, true), stored.get(0).getLocalPhotosUploaded());
        assertEquals(Arrays.asList("7"), stored.get(0).getDocumentsToDelete());
        assertTrue(stored.get(1).getLocalPhotos().isEmpty());
    }

    /**
     * Returns the first file with the prefix, read as UTF-8. If none exists it fails with the kind
     * named, instead of parsing nothing.
     */
    private String readQueued(String kind) throws Exception {
        for (String name : app.getFilesDir().list()) {
            if (name.startsWith(kind)) {
                return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "UTF-8");
            }
        }
        throw new AssertionError("nothing queued as " + kind);
    }
}
