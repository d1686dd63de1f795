/*
 * Robolectric tests log in as "sac" and reach the reception screen through the reception button of
 * the actions screen. They then check how the five product rows of block 1 load, take answers,
 * refuse bad ones and are sent. Screens are driven through helpers from CustomizingTest: opening
 * screens, pressing actions, reading row views and shown drawables, returning results, and reading
 * queued upload records. One test follows a full round trip (answer, detail with note and photo,
 * send, wait for uploads, reload, read the records back). The others cover locking rules, send
 * refusals, and what a send writes for upload and shows offline.
 */
package com.alsara.tm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.SharedPreferencesHandler;
import com.alsara.tm.model.ReceptionItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.alsara.tm.activities.CustomizingTest.addNote;
import static com.alsara.tm.activities.CustomizingTest.giveBack;
import static com.alsara.tm.activities.CustomizingTest.next;
import static com.alsara.tm.activities.CustomizingTest.open;
import static com.alsara.tm.activities.CustomizingTest.openActions;
import static com.alsara.tm.activities.CustomizingTest.pressAction;
import static com.alsara.tm.activities.CustomizingTest.queued;
import static com.alsara.tm.activities.CustomizingTest.row;
import static com.alsara.tm.activities.CustomizingTest.sendConfirmed;
import static com.alsara.tm.activities.CustomizingTest.shown;
import static com.alsara.tm.activities.CustomizingTest.takePhoto;
import static com.alsara.tm.activities.CustomizingTest.text;
import static com.alsara.tm.activities.CustomizingTest.waitForUploads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the reception audit of every product of a block, from the actions screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReceptionTest {

    /**
     * Set again in setUp before every test, so each test gets the Robolectric application with
     * fresh permissions and a fresh login.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test: StandIn is started and reset each time, so answers sent by one
        // test do not leak into the next.
        StandIn.start();
        StandIn.resetApp();
        app = RuntimeEnvironment.getApplication();
        // Camera and storage are granted along with internet because some tests take a photo on
        // the detail screen and queue it as a file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The login name "sac" reappears as the username field of the queued record in
        // sendWritesOnlyTheChangedProductsForUpload.
        StandIn.logIn(app, "sac", "sac1234");
    }

    /** Opens the reception screen that the actions screen started, once every product is loaded. */
    private ReceptionActivity openReception(Intent toReception) throws InterruptedException {
        // Every caller reads rows right after this returns, so the wait on the send button is what
        // keeps them from reading a half-loaded list.
        ReceptionActivity reception = open(ReceptionActivity.class, toReception);
        StandIn.waitFor(() -> reception.findViewById(R.id.sendButton).isEnabled());
        return reception;
    }

    @Test
    public void blockIsAuditedDetailedSentAndShownByALaterLoad() throws Exception {
        // pressAction returns the Intent the actions screen starts for the button with this exact
        // label; a different label would give another screen.
        ActionsActivity actions = openActions(app);
        Intent toReception = pressAction(actions, "Auditoría checklist SAC - recepción");
        ReceptionActivity reception = openReception(toReception);
        ListView list = reception.findViewById(R.id.checklist_items);
        View screen = reception.getWindow().getDecorView();
        // The header shows the name of the first product of the block, the same name as row 0.
        assertEquals("Bloque 1 - 1ºA", text(screen, R.id.productName));
        // the five products of block 1, by name, each with its record of the stand-in
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Bloque 1 - 1ºA", text(row(list, 0), R.id.itemName));
        assertEquals("Portal Bloque 1", text(row(list, 4), R.id.itemName));
        // The counter counts receptioned rows. Only row 1 loads receptioned, giving 1/5;
        // receptioning row 0 below makes it 2/5.
        assertEquals("1/5", text(screen, R.id.answerCounter));
        // Row 0 loads unanswered and not receptioned, with a warning for an earlier incidence; row
        // 4 uses the red warning instead.
        assertEquals(R.drawable.reception_ko, shown(row(list, 0), R.id.receptioned_button));
        assertEquals(R.drawable.warning, shown(row(list, 0), R.id.previousIncidenceImageButton));
        // Row 1 loads both accepted and receptioned, which is why a KO on it is refused in the
        // next test.
        assertEquals(R.drawable.ok_on, shown(row(list, 1), R.id.ok_button));
        assertEquals(R.drawable.reception_ok, shown(row(list, 1), R.id.receptioned_button));
        // Row 2 is covered, so it takes no answer.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.disableCover).getVisibility());
        // Row 4 loads with OK with faults on but is not receptioned;
        // sendIsRefusedUntilTheBlockRulesHold depends on this starting state.
        assertEquals(R.drawable.ok_reparos_on, shown(row(list, 4), R.id.not_perfect_button));
        assertEquals(R.drawable.warning_red, shown(row(list, 4), R.id.previousIncidenceImageButton));

        // OK comes before receptioned: receptioning a row without an accepted answer is refused
        // with "Vivienda no validada", as the next test shows.
        row(list, 0).findViewById(R.id.ok_button).performClick();
        row(list, 0).findViewById(R.id.receptioned_button).performClick();
        assertEquals(R.drawable.ok_on, shown(row(list, 0), R.id.ok_button));
        assertEquals(R.drawable.reception_ok, shown(row(list, 0), R.id.receptioned_button));
        assertEquals("2/5", text(screen, R.id.answerCounter));

        // the detail of the first home: a note and a photo
        row(list, 0).findViewById(R.id.plus_button).performClick();
        // next returns the Intent the reception screen started. windowType 4 and the serialized
        // ReceptionItem carrying product 10101 are what the detail screen is opened with.
        Intent toDetail = next(reception);
        assertEquals(4, toDetail.getIntExtra("windowType", -1));
        assertEquals(10101L, ((ReceptionItem) toDetail.getSerializableExtra("reception")).getProductId());
        DetailChecklistActivity detail = open(DetailChecklistActivity.class, toDetail);
        addNote(detail, "vivienda recepcionada sin reparos");
        takePhoto(detail, "salón");
        detail.findViewById(R.id.ok_button).performClick();
        // giveBack hands the detail's result to the reception screen; only after that does row 0's
        // plus button show plus_on.
        giveBack(reception, toDetail, detail);
        assertEquals(R.drawable.plus_on, shown(row(list, 0), R.id.plus_button));

        // the warning leads to the home's SAC checklist
        row(list, 0).findViewById(R.id.previousIncidenceImageButton).performClick();
        // The warning starts the SAC checklist with both the text id and the numeric id of row 0's
        // product.
        Intent toChecklist = shadowOf(reception).getNextStartedActivity();
        assertEquals(ChecklistActivity.class.getName(), toChecklist.getComponent().getClassName());
        assertEquals("SAC", toChecklist.getStringExtra("checklistType"));
        assertEquals("LO1-B1-1A", toChecklist.getStringExtra("productId"));
        assertEquals(10101L, toChecklist.getLongExtra("numericProductId", 0));

        // After a confirmed send the reception screen finishes with RESULT_OK. That result goes to
        // the actions screen, and the uploads must finish before the later load can see them.
        sendConfirmed(reception);
        assertEquals(Activity.RESULT_OK, shadowOf(reception).getResultCode());
        giveBack(actions, toReception, reception);
        waitForUploads(app);

        // a later load shows what was sent
        ActionsActivity later = openActions(app);
        ReceptionActivity again = openReception(pressAction(later, "Auditoría checklist SAC - recepción"));
        ListView shownAgain = again.findViewById(R.id.checklist_items);
        // off_line being gone shows the reload ran online, so the answers come from the sent
        // records rather than saved local ones.
        assertEquals(View.GONE, again.findViewById(R.id.off_line).getVisibility());
        assertEquals("2/5", text(again.getWindow().getDecorView(), R.id.answerCounter));
        assertEquals(R.drawable.ok_on, shown(row(shownAgain, 0), R.id.ok_button));
        assertEquals(R.drawable.reception_ok, shown(row(shownAgain, 0), R.id.receptioned_button));
        assertEquals(R.drawable.plus_on, shown(row(shownAgain, 0), R.id.plus_button));
        // The record of product 10101 is fetched directly; its first idFicheros5 entry is the id
        // of the uploaded photo, whose description must be the one typed on the detail screen.
        JSONObject record = new JSONArray(new ServiceHandler(app).downloadUrl("tmLimpiezas?itemid=10101")).getJSONObject(0);
        assertTrue(record.getString("SCLAuditadoRespuestaNotas").contains("vivienda recepcionada sin reparos"));
        String photo = new ServiceHandler(app).downloadUrl("tmfile?fileid=" + record.getJSONArray("idFicheros5").getLong(0));
        assertEquals("salón", new JSONObject(photo).getString("fileDescription"));
    }
    /** The title of the dialog the screen shows last; the dialog is closed. */
    private static String lastDialogTitle() {
        // The cast assumes the latest dialog is an androidx AlertDialog; its title is read from
        // the alertTitle view of that library.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
        dialog.dismiss();
        return title;
    }

    @Test
    public void answersLockOnceReceptionedAndAHomeNotValidatedCannotBeReceptioned() throws Exception {
        ActionsActivity actions = openActions(app);
        ReceptionActivity reception = openReception(pressAction(actions, "Auditoría checklist SAC - recepción"));
        ListView list = reception.findViewById(R.id.checklist_items);
        // products not yet audited by SAC are covered and take no answer
        for (int covered : new int[] {2, 3}) {
            assertEquals(View.VISIBLE, row(list, covered).findViewById(R.id.disableCover).getVisibility());
            assertFalse(row(list, covered).findViewById(R.id.ok_button).isEnabled());
            assertFalse(row(list, covered).findViewById(R.id.receptioned_button).isEnabled());
        }
        // Row 4 is a common zone of the block and is not covered, so it can be answered and
        // receptioned.
        assertEquals(View.GONE, row(list, 4).findViewById(R.id.disableCover).getVisibility());

        // Row 1 is already receptioned: the KO is refused with a dialog, and the row keeps OK on
        // and KO off.
        row(list, 1).findViewById(R.id.ko_button).performClick();
        assertEquals("Vivienda ya recepcionada", lastDialogTitle());
        assertEquals(R.drawable.ok_on, shown(row(list, 1), R.id.ok_button));
        assertEquals(R.drawable.ko_off, shown(row(list, 1), R.id.ko_button));

        // Answers are exclusive: KO on row 4 turns its OK with faults off.
        row(list, 4).findViewById(R.id.ko_button).performClick();
        assertEquals(R.drawable.ko_on, shown(row(list, 4), R.id.ko_button));
        assertEquals(R.drawable.ok_reparos_off, shown(row(list, 4), R.id.not_perfect_button));
        // Receptioning with KO is refused; turning OK with faults back on first lets the reception
        // through.
        row(list, 4).findViewById(R.id.receptioned_button).performClick();
        assertEquals("Vivienda no validada", lastDialogTitle());
        assertEquals(R.drawable.reception_ko, shown(row(list, 4), R.id.receptioned_button));
        row(list, 4).findViewById(R.id.not_perfect_button).performClick();
        row(list, 4).findViewById(R.id.receptioned_button).performClick();
        assertEquals(R.drawable.ok_reparos_on, shown(row(list, 4), R.id.not_perfect_button));
        assertEquals(R.drawable.reception_ok, shown(row(list, 4), R.id.receptioned_button));
        // 2/5 counts rows 1 and 4, the only receptioned rows.
        assertEquals("2/5", text(reception.getWindow().getDecorView(), R.id.answerCounter));

        // the pending filter leaves out the receptioned products
        reception.findViewById(R.id.pendingItemsButton).performClick();
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.reception_ko, shown(row(list, i), R.id.receptioned_button));
        }
        reception.findViewById(R.id.allItemsButton).performClick();
        assertEquals(5, list.getAdapter().getCount());

        // the screen keeps its last row apart from the customizing screen's
        assertEquals(9104, new SharedPreferencesHandler(app).getLastAnsweredReceptionId());
        assertEquals(0, new SharedPreferencesHandler(app).getLastAnsweredCustomizingsId());
    }

    @Test
    public void sendIsRefusedUntilTheBlockRulesHold() throws Exception {
        ActionsActivity actions = openActions(app);
        ReceptionActivity reception = openReception(pressAction(actions, "Auditoría checklist SAC - recepción"));
        ListView list = reception.findViewById(R.id.checklist_items);
        View send = reception.findViewById(R.id.sendButton);
        // a newly receptioned product needs a new OK (or OK with faults) among the new ones
        row(list, 4).findViewById(R.id.not_perfect_button).performClick();
        row(list, 4).findViewById(R.id.receptioned_button).performClick();
        send.performClick();
        assertEquals("Ningún nuevo producto marcado como correcto", lastDialogTitle());
        // two or more need the block's common zone receptioned and accepted
        row(list, 0).findViewById(R.id.ok_button).performClick();
        row(list, 0).findViewById(R.id.receptioned_button).performClick();
        send.performClick();
        assertEquals("Ninguna zona común de bloque recepcionada", lastDialogTitle());
        // Row 4 is taken out of reception, given OK with faults again, and receptioned again, so
        // both block rules now hold.
        row(list, 4).findViewById(R.id.receptioned_button).performClick();
        row(list, 4).findViewById(R.id.not_perfect_button).performClick();
        row(list, 4).findViewById(R.id.receptioned_button).performClick();
        send.performClick();
        // then the send is asked for; two products are still unanswered
        assertEquals(app.getString(R.string.incomplete_checklist), lastDialogTitle());
    }

    @Test
    public void sendWritesOnlyTheChangedProductsForUpload() throws Exception {
        ActionsActivity actions = openActions(app);
        ReceptionActivity reception = openReception(pressAction(actions, "Auditoría checklist SAC - recepción"));
        ListView list = reception.findViewById(R.id.checklist_items);
        // Only row 0 is changed (KO plus a detail with note and photo), so only one record is
        // queued.
        row(list, 0).findViewById(R.id.ko_button).performClick();
        row(list, 0).findViewById(R.id.plus_button).performClick();
        Intent toDetail = next(reception);
        DetailChecklistActivity detail = open(DetailChecklistActivity.class, toDetail);
        addNote(detail, "humedad en el baño");
        takePhoto(detail, "techo del baño");
        detail.findViewById(R.id.ok_button).performClick();
        giveBack(reception, toDetail, detail);
        sendConfirmed(reception);

        // queued gathers the records waiting for upload under the given prefix; cleaning records
        // and their photos use separate prefixes.
        List<JSONObject> records = queued("JSON_CLEANING_");
        assertEquals(1, records.size());
        JSONObject record = records.get(0);
        assertEquals(10101, record.getLong("IdProducto"));
        assertEquals(9101, record.getLong("recid"));
        // The KO answer is stored as 1, and the receptioned field stays 0 because row 0 was not
        // receptioned.
        assertEquals(1, record.getInt("SCLAuditadoRespuestaEnum"));
        assertEquals(0, record.getInt("SCLRecepcionadoIndividualEnum"));
        assertTrue(record.getString("SCLAuditadoRespuestaNotas").contains("humedad en el baño"));
        // The photo taken on the detail screen is referenced through idLocalPhotos.
        assertEquals(1, record.getJSONArray("idLocalPhotos").length());
        // the cleaning part of the record goes back as it came
        assertEquals(2, record.getInt("SCLLimpieza2Enum"));
        assertEquals(5, record.getJSONArray("idFicheros").getLong(0));
        assertEquals("sac", record.getString("username"));
        // The photo record is queued under its own prefix and tied to the cleaning record by the
        // same recid 9101; personalizacionReforma is 20.
        List<JSONObject> photos = queued("JSON_CLEAN_IMAGE_");
        assertEquals(1, photos.size());
        assertEquals(20, photos.get(0).getInt("personalizacionReforma"));
        assertEquals(9101, photos.get(0).getLong("recid"));

        // offline, the screen shows the saved answers until they are sent
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ReceptionActivity offline = openReception(pressAction(actions, "Auditoría checklist SAC - recepción"));
        ListView shownOffline = offline.findViewById(R.id.checklist_items);
        assertTrue(text(offline.getWindow().getDecorView(), R.id.off_line).startsWith("OFF-LINE"));
        // Row 0 shows the KO and the detail saved by the send, while row 4 keeps the answer it
        // loaded with.
        assertEquals(R.drawable.ko_on, shown(row(shownOffline, 0), R.id.ko_button));
        assertEquals(R.drawable.plus_on, shown(row(shownOffline, 0), R.id.plus_button));
        assertEquals(R.drawable.ok_reparos_on, shown(row(shownOffline, 4), R.id.not_perfect_button));
    }
}
