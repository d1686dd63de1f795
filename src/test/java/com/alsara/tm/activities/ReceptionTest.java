package com.alsara.tm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.model.ReceptionItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.alsara.tm.activities.CustomizingTest.addNote;
import static com.alsara.tm.activities.CustomizingTest.giveBack;
import static com.alsara.tm.activities.CustomizingTest.next;
import static com.alsara.tm.activities.CustomizingTest.open;
import static com.alsara.tm.activities.CustomizingTest.openActions;
import static com.alsara.tm.activities.CustomizingTest.pressAction;
import static com.alsara.tm.activities.CustomizingTest.row;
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

    private Application app;

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        StandIn.resetUploads();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        StandIn.logIn(app, "sac", "sac1234");
    }

    /** Opens the reception screen of block 1 from the actions screen of its first home. */
    private ReceptionActivity openReception(ActionsActivity actions, Intent toReception) throws InterruptedException {
        ReceptionActivity reception = open(ReceptionActivity.class, toReception);
        StandIn.waitFor(() -> reception.findViewById(R.id.sendButton).isEnabled());
        return reception;
    }

    @Test
    public void blockIsAuditedDetailedSentAndShownByALaterLoad() throws Exception {
        ActionsActivity actions = openActions(app, "LO1-B1-1A");
        Intent toReception = pressAction(actions, "Auditoría checklist SAC - recepción");
        ReceptionActivity reception = openReception(actions, toReception);
        ListView list = reception.findViewById(R.id.checklist_items);
        View screen = reception.getWindow().getDecorView();
        // the five products of block 1, by name, each with its record of the stand-in
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Bloque 1 - 1ºA", text(row(list, 0), R.id.itemName));
        assertEquals("Portal Bloque 1", text(row(list, 4), R.id.itemName));
        assertEquals("1/5", text(screen, R.id.answerCounter));
        assertEquals(R.drawable.reception_ko, shown(row(list, 0), R.id.receptioned_button));
        assertEquals(R.drawable.warning, shown(row(list, 0), R.id.previousIncidenceImageButton));
        assertEquals(R.drawable.ok_on, shown(row(list, 1), R.id.ok_button));
        assertEquals(R.drawable.reception_ok, shown(row(list, 1), R.id.receptioned_button));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.disableCover).getVisibility());
        assertEquals(R.drawable.ok_reparos_on, shown(row(list, 4), R.id.not_perfect_button));
        assertEquals(R.drawable.warning_red, shown(row(list, 4), R.id.previousIncidenceImageButton));

        row(list, 0).findViewById(R.id.ok_button).performClick();
        row(list, 0).findViewById(R.id.receptioned_button).performClick();
        assertEquals(R.drawable.ok_on, shown(row(list, 0), R.id.ok_button));
        assertEquals(R.drawable.reception_ok, shown(row(list, 0), R.id.receptioned_button));
        assertEquals("2/5", text(screen, R.id.answerCounter));

        // the detail of the first home: a note and a photo
        row(list, 0).findViewById(R.id.plus_button).performClick();
        Intent toDetail = next(reception);
        assertEquals(4, toDetail.getIntExtra("windowType", -1));
        assertEquals(10101L, ((ReceptionItem) toDetail.getSerializableExtra("reception")).getProductId());
        DetailChecklistActivity detail = open(DetailChecklistActivity.class, toDetail);
        addNote(detail, "vivienda recepcionada sin reparos");
        takePhoto(detail, "salón");
        detail.findViewById(R.id.ok_button).performClick();
        giveBack(reception, toDetail, detail);
        assertEquals(R.drawable.plus_on, shown(row(list, 0), R.id.plus_button));

        // the warning leads to the home's SAC checklist
        row(list, 0).findViewById(R.id.previousIncidenceImageButton).performClick();
        Intent toChecklist = shadowOf(reception).getNextStartedActivity();
        assertEquals(ChecklistActivity.class.getName(), toChecklist.getComponent().getClassName());
        assertEquals("SAC", toChecklist.getStringExtra("checklistType"));
        assertEquals("LO1-B1-1A", toChecklist.getStringExtra("productId"));
        assertEquals(10101L, toChecklist.getLongExtra("numericProductId", 0));

        reception.findViewById(R.id.sendButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(reception::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reception).getResultCode());
        giveBack(actions, toReception, reception);
        waitForUploads(app);

        // a later load shows what was sent
        ActionsActivity later = openActions(app, "LO1-B1-1A");
        ReceptionActivity again = openReception(later, pressAction(later, "Auditoría checklist SAC - recepción"));
        ListView shownAgain = again.findViewById(R.id.checklist_items);
        assertEquals(View.GONE, again.findViewById(R.id.off_line).getVisibility());
        assertEquals("2/5", text(again.getWindow().getDecorView(), R.id.answerCounter));
        assertEquals(R.drawable.ok_on, shown(row(shownAgain, 0), R.id.ok_button));
        assertEquals(R.drawable.reception_ok, shown(row(shownAgain, 0), R.id.receptioned_button));
        assertEquals(R.drawable.plus_on, shown(row(shownAgain, 0), R.id.plus_button));
        JSONObject record = new JSONArray(new ServiceHandler(app).downloadUrl("tmLimpiezas?itemid=10101")).getJSONObject(0);
        assertTrue(record.getString("SCLAuditadoRespuestaNotas").contains("vivienda recepcionada sin reparos"));
        String photo = new ServiceHandler(app).downloadUrl("tmfile?fileid=" + record.getJSONArray("idFicheros5").getLong(0));
        assertEquals("salón", new JSONObject(photo).getString("fileDescription"));
    }
}
