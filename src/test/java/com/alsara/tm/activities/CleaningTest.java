package com.alsara.tm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.handlers.ServiceHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.alsara.tm.activities.CustomizingTest.giveBack;
import static com.alsara.tm.activities.CustomizingTest.addNote;
import static com.alsara.tm.activities.CustomizingTest.next;
import static com.alsara.tm.activities.CustomizingTest.open;
import static com.alsara.tm.activities.CustomizingTest.openActions;
import static com.alsara.tm.activities.CustomizingTest.pressAction;
import static com.alsara.tm.activities.CustomizingTest.row;
import static com.alsara.tm.activities.CustomizingTest.shown;
import static com.alsara.tm.activities.CustomizingTest.takePhoto;
import static com.alsara.tm.activities.CustomizingTest.waitForUploads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the cleanings of one product, from the actions screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CleaningTest {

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

    @Test
    public void cleaningsAreAnsweredDetailedSentAndShownByALaterLoad() throws Exception {
        ActionsActivity actions = openActions(app, "LO1-B1-1A");
        Intent toCleaning = pressAction(actions, "LIMPIEZAS");
        assertEquals(10101L, toCleaning.getLongExtra("numericProductId", 0));
        CleaningActivity cleaning = open(CleaningActivity.class, toCleaning);
        ListView list = cleaning.findViewById(R.id.cleaning_items);
        StandIn.waitFor(() -> cleaning.countProgress == 0 && list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // the stand-in's record: after works OK (with a photo), after SAC KO, delivery not answered
        assertEquals("Tras incidencias de obra", ((TextView) row(list, 0).findViewById(R.id.itemName)).getText().toString());
        assertEquals(R.drawable.ok_on, shown(row(list, 0), R.id.ok_button));
        assertEquals(R.drawable.plus_on, shown(row(list, 0), R.id.plus_button));
        assertEquals(R.drawable.ko_on, shown(row(list, 1), R.id.ko_button));
        assertEquals(R.drawable.ok_off, shown(row(list, 2), R.id.ok_button));
        assertEquals(R.drawable.plus_off, shown(row(list, 2), R.id.plus_button));

        row(list, 1).findViewById(R.id.ok_button).performClick();
        row(list, 2).findViewById(R.id.na_button).performClick();
        assertEquals(R.drawable.ok_on, shown(row(list, 1), R.id.ok_button));
        assertEquals(R.drawable.na_on, shown(row(list, 2), R.id.na_button));

        // the detail of the delivery cleaning: a note and a photo
        row(list, 2).findViewById(R.id.plus_button).performClick();
        Intent toDetail = next(cleaning);
        assertEquals(1, toDetail.getIntExtra("windowType", -1));
        assertEquals(2, toDetail.getIntExtra("cleaningType", -1));
        DetailChecklistActivity detail = open(DetailChecklistActivity.class, toDetail);
        assertEquals("Preparación entrega (SAC)", ((TextView) detail.findViewById(R.id.itemName)).getText().toString());
        addNote(detail, "cristales sin limpiar");
        takePhoto(detail, "ventana del salón");
        detail.findViewById(R.id.ok_button).performClick();
        giveBack(cleaning, toDetail, detail);
        assertEquals(R.drawable.plus_on, shown(row(list, 2), R.id.plus_button));

        cleaning.findViewById(R.id.sendButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(cleaning::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cleaning).getResultCode());
        giveBack(actions, toCleaning, cleaning);
        waitForUploads(app);

        // a later load shows what was sent
        CleaningActivity again = open(CleaningActivity.class, pressAction(openActions(app, "LO1-B1-1A"), "LIMPIEZAS"));
        ListView shownAgain = again.findViewById(R.id.cleaning_items);
        StandIn.waitFor(() -> again.countProgress == 0 && shownAgain.getAdapter() != null);
        assertEquals(View.GONE, again.findViewById(R.id.off_line).getVisibility());
        assertEquals(R.drawable.ok_on, shown(row(shownAgain, 0), R.id.ok_button));
        assertEquals(R.drawable.ok_on, shown(row(shownAgain, 1), R.id.ok_button));
        assertEquals(R.drawable.na_on, shown(row(shownAgain, 2), R.id.na_button));
        JSONObject record = new JSONArray(new ServiceHandler(app).downloadUrl("tmLimpiezas?itemid=10101")).getJSONObject(0);
        assertTrue(record.getString("SCLLimpieza4Notas").contains("cristales sin limpiar"));
        assertEquals(1, record.getJSONArray("idFicheros4").length());
        String photo = new ServiceHandler(app).downloadUrl("tmfile?fileid=" + record.getJSONArray("idFicheros4").getLong(0));
        assertEquals("ventana del salón", new JSONObject(photo).getString("fileDescription"));
    }
}
