/*
 * Drives the cleanings screen of product 10101 under Robolectric, with helpers imported from
 * CustomizingTest. Each test opens the actions screen, presses LIMPIEZAS and waits for the list to
 * load. It then answers the three rows, adds notes and photos through the detail screen, and
 * sends. The results are checked either in the queued JSON_CLEANING_ and JSON_CLEAN_IMAGE_ files
 * or in the record read back through ServiceHandler. StandIn is started, reset and logged in as
 * the sac user before every test.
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


import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.handlers.ServiceHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

/** Job 10: the cleanings of one product, from the actions screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CleaningTest {

    /**
     * The Robolectric application; waitForUploads and queued read from it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Starting and resetting before every test means answers sent in one test are not seen by
        // the next.
        StandIn.start();
        StandIn.resetApp();
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so camera and storage use in the detail screen does not wait on a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        StandIn.logIn(app, "sac", "sac1234");
    }

    @Test
    public void cleaningsAreAnsweredDetailedSentAndShownByALaterLoad() throws Exception {
        ActionsActivity actions = openActions(app);
        Intent toCleaning = pressAction(actions, "LIMPIEZAS");
        assertEquals(10101L, toCleaning.getLongExtra("numericProductId", 0));
        CleaningActivity cleaning = open(CleaningActivity.class, toCleaning);
        ListView list = cleaning.findViewById(R.id.cleaning_items);
        // The list is only ready once countProgress is back to 0 and an adapter is set; reading
        // rows before that would find nothing.
        StandIn.waitFor(() -> cleaning.countProgress == 0 && list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // the stand-in's record: after works OK (with a photo), after SAC KO, delivery not answered
        assertEquals("Tras incidencias de obra", text(row(list, 0), R.id.itemName));
        // shown() gives the drawable resource id on a button, compared with R.drawable values.
        assertEquals(R.drawable.ok_on, shown(row(list, 0), R.id.ok_button));
        assertEquals(R.drawable.plus_on, shown(row(list, 0), R.id.plus_button));
        assertEquals(R.drawable.ko_on, shown(row(list, 1), R.id.ko_button));
        assertEquals(R.drawable.ok_off, shown(row(list, 2), R.id.ok_button));
        assertEquals(R.drawable.plus_off, shown(row(list, 2), R.id.plus_button));

        // Row 1's KO is replaced by OK, and row 2, unanswered, gets NA.
        row(list, 1).findViewById(R.id.ok_button).performClick();
        row(list, 2).findViewById(R.id.na_button).performClick();
        assertEquals(R.drawable.ok_on, shown(row(list, 1), R.id.ok_button));
        assertEquals(R.drawable.na_on, shown(row(list, 2), R.id.na_button));

        // the detail of the delivery cleaning: a note and a photo
        row(list, 2).findViewById(R.id.plus_button).performClick();
        Intent toDetail = next(cleaning);
        // For the third row the detail is opened with windowType 1 and cleaningType 2.
        assertEquals(1, toDetail.getIntExtra("windowType", -1));
        assertEquals(2, toDetail.getIntExtra("cleaningType", -1));
        DetailChecklistActivity detail = open(DetailChecklistActivity.class, toDetail);
        assertEquals("Preparación entrega (SAC)", text(detail.getWindow().getDecorView(), R.id.itemName));
        addNote(detail, "cristales sin limpiar");
        takePhoto(detail, "ventana del salón");
        detail.findViewById(R.id.ok_button).performClick();
        // giveBack hands the detail's result, with its original intent, back to the cleanings
        // screen, which then marks the row as carrying detail.
        giveBack(cleaning, toDetail, detail);
        assertEquals(R.drawable.plus_on, shown(row(list, 2), R.id.plus_button));

        // Sends after confirming; the screen then finishes with RESULT_OK.
        sendConfirmed(cleaning);
        assertEquals(Activity.RESULT_OK, shadowOf(cleaning).getResultCode());
        // The OK result on the actions screen starts the uploads, and waitForUploads waits for
        // them to finish.
        giveBack(actions, toCleaning, cleaning);
        waitForUploads(app);

        // a later load shows what was sent
        CleaningActivity again = openCleaning(openActions(app));
        ListView shownAgain = again.findViewById(R.id.cleaning_items);
        assertEquals(View.GONE, again.findViewById(R.id.off_line).getVisibility());
        assertEquals(R.drawable.ok_on, shown(row(shownAgain, 0), R.id.ok_button));
        assertEquals(R.drawable.ok_on, shown(row(shownAgain, 1), R.id.ok_button));
        assertEquals(R.drawable.na_on, shown(row(shownAgain, 2), R.id.na_button));
        // The first record of the product, read straight from the service: the note of the third
        // cleaning and one file id, whose description is fetched next.
        JSONObject record = new JSONArray(new ServiceHandler(app).downloadUrl("tmLimpiezas?itemid=10101")).getJSONObject(0);
        assertTrue(record.getString("SCLLimpieza4Notas").contains("cristales sin limpiar"));
        assertEquals(1, record.getJSONArray("idFicheros4").length());
        String photo = new ServiceHandler(app).downloadUrl("tmfile?fileid=" + record.getJSONArray("idFicheros4").getLong(0));
        assertEquals("ventana del salón", new JSONObject(photo).getString("fileDescription"));
    }

    /** Opens the cleanings of the first home of block 1 from its actions screen. */
    private CleaningActivity openCleaning(ActionsActivity actions) throws InterruptedException {
        CleaningActivity cleaning = open(CleaningActivity.class, pressAction(actions, "LIMPIEZAS"));
        ListView list = cleaning.findViewById(R.id.cleaning_items);
        // Same load wait as in the first test, so callers can read rows at once.
        StandIn.waitFor(() -> cleaning.countProgress == 0 && list.getAdapter() != null);
        return cleaning;
    }

    @Test
    public void offlineWithNoSavedCleaningsThereIsNothingToSend() throws Exception {
        ActionsActivity actions = openActions(app);
        // Going offline before the first open leaves no saved copy, so the screen shows the read
        // error and disables send.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CleaningActivity cleaning = open(CleaningActivity.class, pressAction(actions, "LIMPIEZAS"));
        StandIn.waitFor(() -> cleaning.countProgress == 0);
        assertEquals(app.getString(R.string.error_reading_data), text(cleaning.getWindow().getDecorView(), R.id.off_line));
        assertFalse(cleaning.findViewById(R.id.sendButton).isEnabled());
    }

    @Test
    public void eachCleaningHasOneStateAndPressingItAgainClearsIt() throws Exception {
        ListView list = openCleaning(openActions(app)).findViewById(R.id.cleaning_items);
        // Each row holds one answer: a different button replaces it, and the same button again
        // clears it.
        row(list, 2).findViewById(R.id.ok_button).performClick();
        assertEquals(R.drawable.ok_on, shown(row(list, 2), R.id.ok_button));
        row(list, 2).findViewById(R.id.ko_button).performClick();
        assertEquals(R.drawable.ok_off, shown(row(list, 2), R.id.ok_button));
        assertEquals(R.drawable.ko_on, shown(row(list, 2), R.id.ko_button));
        row(list, 2).findViewById(R.id.ko_button).performClick();
        assertEquals(R.drawable.ko_off, shown(row(list, 2), R.id.ko_button));
        row(list, 2).findViewById(R.id.na_button).performClick();
        assertEquals(R.drawable.na_on, shown(row(list, 2), R.id.na_button));
        row(list, 2).findViewById(R.id.na_button).performClick();
        assertEquals(R.drawable.na_off, shown(row(list, 2), R.id.na_button));
    }

    @Test
    public void sendWritesOneRecordWithTheThreeCleaningsAndEachPhotoForUpload() throws Exception {
        ActionsActivity actions = openActions(app);
        CleaningActivity cleaning = openCleaning(actions);
        ListView list = cleaning.findViewById(R.id.cleaning_items);
        // Row 0 gets KO, row 1 a photo, and row 2 stays unanswered.
        row(list, 0).findViewById(R.id.ko_button).performClick();
        row(list, 1).findViewById(R.id.plus_button).performClick();
        Intent toDetail = next(cleaning);
        DetailChecklistActivity detail = open(DetailChecklistActivity.class, toDetail);
        takePhoto(detail, "restos de pintura");
        detail.findViewById(R.id.ok_button).performClick();
        giveBack(cleaning, toDetail, detail);
        sendConfirmed(cleaning);

        // One record holds all three cleanings. KO goes as 1 for the first and second cleanings
        // (the second is still KO from the record), and the unanswered third as 0.
        List<JSONObject> records = queued("JSON_CLEANING_");
        assertEquals(1, records.size());
        JSONObject record = records.get(0);
        assertEquals(10101, record.getLong("IdProducto"));
        assertEquals(9101, record.getLong("recid"));
        assertEquals(2, record.getLong("recversion"));
        assertEquals(1, record.getInt("SCLLimpieza2Enum"));
        assertEquals(1, record.getInt("SCLLimpieza3Enum"));
        assertEquals(0, record.getInt("SCLLimpieza4Enum"));
        // Notes already on the record are sent back unchanged.
        assertEquals("12/01/2025 JPEREZ: limpieza de obra terminada\n\n", record.getString("SCLLimpieza2Notas"));
        // idFicheros keeps the existing file id 5; idLocalPhotosB lists the one new photo of the
        // second cleaning.
        assertEquals(5, record.getJSONArray("idFicheros").getLong(0));
        assertEquals(1, record.getJSONArray("idLocalPhotosB").length());
        // the reception part of the record goes back as it came
        assertEquals("Repasado SAC", record.getString("SCLEstado"));
        assertEquals(1, record.getInt("SCLTieneIncidenciasEnum"));
        assertEquals("sac", record.getString("username"));
        // The photo is queued as its own file, tied to the record by recid 9101, with
        // personalizacionReforma 13 and its description.
        List<JSONObject> photos = queued("JSON_CLEAN_IMAGE_");
        assertEquals(1, photos.size());
        assertEquals(13, photos.get(0).getInt("personalizacionReforma"));
        assertEquals(9101, photos.get(0).getLong("recid"));
        assertEquals("restos de pintura", photos.get(0).getString("imageDescription"));

        // offline, the screen shows the saved answers until they are sent
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CleaningActivity offline = openCleaning(actions);
        ListView shownOffline = offline.findViewById(R.id.cleaning_items);
        assertTrue(text(offline.getWindow().getDecorView(), R.id.off_line).startsWith("OFF-LINE"));
        assertEquals(R.drawable.ko_on, shown(row(shownOffline, 0), R.id.ko_button));
        assertEquals(R.drawable.plus_on, shown(row(shownOffline, 1), R.id.plus_button));
    }
}
