package com.alsara.tm.activities;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.dialogs.FinalAccessDateDialog;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.model.Access;
import com.alsara.tm.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the accesses of a home (AccessActivity, NewAccessActivity, FinalAccessDateDialog) against the
 * stand-in. Product 10101 has access 7101 (from 10/01/2025, open-ended, created by MLOPEZ = sac) and
 * 7102 (01/12/2024 to 10/01/2025, created by JPEREZ = obra).
 */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {

    /**
     * This is the product most tests open, and 10103 serves as a second product that has no seeded
     * accesses.
     */
    private static final long PRODUCT = 10101L;
    /**
     * Uses the same day-first pattern the rows print, so the tests can build expected row text
     * from computed days.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("dd/MM/yyyy");

    private Application app;

    @Before
    public void setUp() throws Exception {
        // fresh stand-in data for every test, as adds and deletes change it
        StandIn.start();
        // resetApp runs before logIn because it drops the upload singleton and the FileProvider
        // folders that were bound to the previous test's application.
        StandIn.resetApp();
        app = RuntimeEnvironment.getApplication();
        // Every test begins logged in as sac, and tests about rights log in again as obra over it.
        StandIn.logIn(app, "sac", "sac1234");
    }

    /** Opens the accesses the way IncidencesActivity's access button does, and waits for the download. */
    private AccessActivity openAccesses() throws InterruptedException {
        return openAccesses(PRODUCT);
    }

    /**
     * The product name extra is only displayed, while the numeric id chooses which accesses are
     * downloaded.
     */
    private AccessActivity openAccesses(long product) throws InterruptedException {
        Intent intent = new Intent(app, AccessActivity.class);
        intent.putExtra("productName", "Bloque 1 - 1ºA");
        intent.putExtra("numericProductId", product);
        AccessActivity screen = Robolectric.buildActivity(AccessActivity.class, intent).setup().get();
        // Waiting for countProgress to reach 0 idles the main looper until the posted background
        // results have filled the list, so the test reads a complete list.
        StandIn.waitFor(() -> screen.countProgress == 0);
        return screen;
    }

    /** The rows shown, each as "dates | type | details | responsible | phone". */
    private static List<String> rows(AccessActivity screen) {
        ListView list = screen.findViewById(R.id.access_list);
        List<String> out = new ArrayList<>();
        // Rows are built straight from the adapter with a null convert view, so every position is
        // read even if the ListView has not laid it out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(text(row, R.id.access_dates) + " | " + text(row, R.id.access_type) + " | " + text(row, R.id.access_details)
                    + " | " + text(row, R.id.access_responsible) + " | " + text(row, R.id.access_phone));
        }
        return out;
    }

    /** The position of the row whose details are the given text. */
    private static int rowOf(AccessActivity screen, String details) {
        List<String> rows = rows(screen);
        for (int i = 0; i < rows.size(); i++) {
            // Matching the details with the " | " separators on both sides keeps a details text
            // from matching inside the type or another field.
            if (rows.get(i).contains(" | " + details + " | ")) return i;
        }
        throw new AssertionError(details + " not in " + rows);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int which) {
        // idle runs what the click posted, such as a follow-up dialog or a started activity.
        dialog.getButton(which).performClick();
        idle();
    }

    /** Taps the row and answers the dialog with its "Editar" (positive) or "Borrar" (negative) button. */
    private static void tapRow(AccessActivity screen, int position, int which) {
        ListView list = screen.findViewById(R.id.access_list);
        shadowOf(list).performItemClick(position);
        click((AlertDialog) ShadowDialog.getLatestDialog(), which);
    }

    /** The class of the screen started for result, or null. */
    private static String startedForResult(Activity screen) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // getNextStartedActivityForResult also removes the entry, so each call sees a later start
        // or null.
        return started == null ? null : started.intent.getComponent().getClassName();
    }

    /** Opens the NewAccessActivity that the screen started and waits for the access types. */
    private static NewAccessActivity follow(Intent started) throws InterruptedException {
        NewAccessActivity form = Robolectric.buildActivity(NewAccessActivity.class, started).setup().get();
        // The form loads its access types in the background, so the test waits for that load
        // before touching the spinner.
        StandIn.waitFor(() -> form.countProgress == 0);
        return form;
    }

    /** Picks a day in the DatePickerDialog that the button opens. */
    private static void pickDate(Button button, Calendar day) {
        button.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        pick(picker, day);
    }

    private static void pick(DatePickerDialog picker, Calendar day) {
        // Months are 0-based in both Calendar and DatePickerDialog, so the Calendar fields pass
        // through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Answers FinalAccessDateDialog, started by the form's end date button, with one of its buttons. */
    private static void answerEndDateDialog(NewAccessActivity form, int buttonId) {
        form.findViewById(R.id.button_end_date).performClick();
        // The end date button does not change the date itself but starts FinalAccessDateDialog for
        // result. The test then builds that dialog, taps one button and hands its result code and
        // Intent to the form.
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(FinalAccessDateDialog.class.getName(), asked.intent.getComponent().getClassName());
        FinalAccessDateDialog dialog = Robolectric.buildActivity(FinalAccessDateDialog.class, asked.intent).setup().get();
        dialog.findViewById(buttonId).performClick();
        assertTrue(dialog.isFinishing());
        shadowOf(form).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle();
    }

    /** Taps save and hands the form's answer back to the accesses screen. */
    private static void save(AccessActivity screen, Intent started, NewAccessActivity form) {
        form.findViewById(R.id.button_save).performClick();
        // isFinishing shows that the form accepted its input. Its result is then passed to the
        // screen with the Intent it was started with, as the platform would do.
        assertTrue(form.isFinishing());
        shadowOf(screen).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private boolean pending(String prefix) {
        // A queued upload is a file in the app's files folder whose name starts with the prefix,
        // and the file is gone once the upload has been sent.
        return Arrays.stream(app.getFilesDir().list()).anyMatch(name -> name.startsWith(prefix));
    }

    /** Waits until the queued upload has gone and the screen has reloaded from the stand-in. */
    private void waitForUpload(AccessActivity screen, String prefix) throws InterruptedException {
        StandIn.waitFor(() -> !pending(prefix) && screen.countProgress == 0);
    }

    /** The stand-in's present answer for the product. */
    private List<Access> standInAccesses() {
        String answer = new ServiceHandler(app).downloadUrl("tmSACAccesoVivienda?itemid=" + PRODUCT);
        return new JsonHandler(app).extractAccessJson(answer);
    }

    private Access standInAccess(long recId) {
        for (Access access : standInAccesses()) {
            if (access.getRecId() == recId) return access;
        }
        return null;
    }

    /** Puts an access into the stand-in's data, as another device's upload would. */
    private void addToStandIn(long product, String details, Date start, Date end, String operadorDesde) throws Exception {
        // recid 0 asks for a new record, as in Access. The dates go in the /Date(milliseconds)/
        // form, and the login travels inside the record itself.
        JSONObject access = new JSONObject().put("idProducto", product).put("recid", 0).put("recversion", 0)
                .put("fechaDesde", "/Date(" + start.getTime() + ")/").put("fechaHasta", "/Date(" + end.getTime() + ")/")
                .put("tipo", "Caja de llaves").put("observaciones", details).put("trabajadorResponsable", "x")
                .put("operadorDesde", operadorDesde).put("phoneMobile", "").put("username", "sac").put("password", "sac1234");
        JSONObject body = new JSONObject().put("listSACAccesoViviendas", new JSONArray().put(access));
        String answer = new ServiceHandler(app).uploadToServer(body.toString(), "tmPutSACAccesoVivienda", "", ServiceHandler.RETURN_TYPE_JSON);
        // Any answer other than respuesta OK fails the test here rather than later in a confusing
        // assertion.
        assertEquals("OK", new JSONObject(answer).getString("respuesta"));
    }

    /**
     * Gives a local time on a day relative to today. The milliseconds are kept from now, so at(0,
     * 0, 0, 0) is up to 999 ms past midnight rather than exactly midnight.
     */
    private static Date at(int daysFromToday, int hour, int minute, int second) {
        Calendar day = daysFromToday(daysFromToday);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, second);
        return day.getTime();
    }

    private static Calendar daysFromToday(int days) {
        Calendar day = Calendar.getInstance();
        // add rolls the month and year over, so -1 on the first day of a month gives the last day
        // of the month before.
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    // ---- the jobs

    @Test
    public void listsTheAccessesCurrentTodayOrAll() throws Exception {
        AccessActivity screen = openAccesses();
        assertEquals("Bloque 1 - 1ºA", ((TextView) screen.findViewById(R.id.product)).getText().toString());
        // While online, the offline message is hidden but keeps its place in the layout
        // (INVISIBLE).
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.off_line).getVisibility());
        // By default only the access current today is listed: 7101 is open-ended from a past
        // start, and 7102's end day is before today.
        assertEquals(Arrays.asList("Desde 10/01/2025 en adelante | Llave en oficina | Llaves en la oficina de obra, pedir a conserjería | sac | 600111222"),
                rows(screen));

        // show_all and show_only switch the filter on the loaded list with no new download, which
        // is why no wait follows these clicks.
        screen.findViewById(R.id.button_show_all).performClick();
        assertEquals(2, rows(screen).size());
        assertEquals("Desde 01/12/2024 hasta 10/01/2025 | Acompañado por el cliente | Visita con el cliente para revisar la lista | obra | 600333444",
                rows(screen).get(1));

        screen.findViewById(R.id.button_show_only).performClick();
        assertEquals(1, rows(screen).size());
    }

    @Test
    public void newAccessIsShownAtOnceUploadedAndReloaded() throws Exception {
        AccessActivity screen = openAccesses();
        // one access saved offline waits in the queue and goes with the next one
        screen.findViewById(R.id.button_add_access).performClick();
        Intent first = shadowOf(screen).getNextStartedActivityForResult().intent;
        NewAccessActivity firstForm = follow(first);
        ((EditText) firstForm.findViewById(R.id.access_details)).setText("Electricista, cuadro general");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network makes the first save happen offline, so its upload stays
        // queued, and the original NetworkInfo is restored afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        save(screen, first, firstForm);
        StandIn.waitFor(() -> screen.countProgress == 0);
        shadowOf(connectivity).setActiveNetworkInfo(network);

        screen.findViewById(R.id.button_add_access).performClick();
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        NewAccessActivity form = follow(started);
        assertEquals("NUEVO ACCESO", ((TextView) form.findViewById(R.id.title)).getText().toString());

        Spinner types = form.findViewById(R.id.spinner_access_type);
        assertEquals(4, types.getAdapter().getCount());
        types.setSelection(1);
        Calendar yesterday = daysFromToday(-1);
        pickDate(form.findViewById(R.id.button_start_date), yesterday);
        ((EditText) form.findViewById(R.id.access_details)).setText("Fontanero, revisar la caldera");
        ((EditText) form.findViewById(R.id.access_phone)).setText("611222333");
        save(screen, started, form);

        // No end date was picked, so the new access ends today, and the row reads from yesterday's
        // date to today's.
        String row = "Desde " + DAY.format(yesterday.getTime()) + " hasta " + DAY.format(new Date())
                + " | Caja de llaves | Fontanero, revisar la caldera | sac | 611222333";
        assertTrue(rows(screen).contains(row));
        // Right after save the row is already shown from local data while the upload file still
        // waits in the queue.
        assertTrue(pending("JSON_ACCESS_"));

        // both sent, and the wait dialog that each upload showed closed again (count back to 0)
        waitForUpload(screen, "JSON_ACCESS_");
        Access stored = null;
        for (Access access : standInAccesses()) {
            if (access.getAccessDetails().equals("Fontanero, revisar la caldera")) stored = access;
        }
        assertNotEquals(0, stored.getRecId());
        assertEquals("MLOPEZ", stored.getOperadorDesde());
        // Two seeded accesses plus the offline one and the online one make four in all, so the
        // queued offline one was sent as well.
        assertEquals(4, standInAccesses().size());
        // the row now holds the stand-in's record: its number is the one the delete question names
        assertTrue(rows(screen).contains(row));
        tapRow(screen, rows(screen).indexOf(row), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("¿Realmente desea borrar el acceso " + stored.getRecId() + "?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void endDateBeforeStartDateIsRefused() throws Exception {
        AccessActivity screen = openAccesses();
        screen.findViewById(R.id.button_add_access).performClick();
        NewAccessActivity form = follow(shadowOf(screen).getNextStartedActivityForResult().intent);
        // A start two days ahead, with the default end of today, makes the end earlier than the
        // start.
        pickDate(form.findViewById(R.id.button_start_date), daysFromToday(2));

        form.findViewById(R.id.button_save).performClick();
        assertEquals(app.getString(R.string.endDate_before_startDate), ShadowToast.getTextOfLatestToast());
        // The form stays open after the refusal, so nothing is returned to the screen.
        assertFalse(form.isFinishing());
    }

    @Test
    public void editChangesTheEndDateThroughTheDialog() throws Exception {
        AccessActivity screen = openAccesses();
        screen.findViewById(R.id.button_show_all).performClick();
        // Position 1 of the full list is 7102, the access that has an end date.
        tapRow(screen, 1, AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        NewAccessActivity form = follow(started);
        assertEquals("EDITAR ACCESO", ((TextView) form.findViewById(R.id.title)).getText().toString());
        assertEquals("Acompañado por el cliente", ((Spinner) form.findViewById(R.id.spinner_access_type)).getSelectedItem());
        assertEquals("600333444", ((EditText) form.findViewById(R.id.access_phone)).getText().toString());

        answerEndDateDialog(form, R.id.change_button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens on the access's stored end day rather than on today.
        assertEquals(2025, picker.getDatePicker().getYear());
        assertEquals(Calendar.JANUARY, picker.getDatePicker().getMonth());
        assertEquals(10, picker.getDatePicker().getDayOfMonth());
        Calendar end = Calendar.getInstance();
        end.set(2025, Calendar.FEBRUARY, 28);
        pick(picker, end);
        assertEquals("28/02/2025", ((Button) form.findViewById(R.id.button_end_date)).getText().toString());
        save(screen, started, form);

        assertTrue(rows(screen).get(1).startsWith("Desde 01/12/2024 hasta 28/02/2025 | "));
        waitForUpload(screen, "JSON_ACCESS_");
        Access stored = standInAccess(7102);
        assertEquals("28/02/2025", DAY.format(stored.getEndDate()));
        assertEquals(2, stored.getRecVersion());
        // There are still two rows, because the edit replaced 7102 instead of adding a record.
        assertEquals(2, rows(screen).size());
    }

    @Test
    public void editRemovesTheEndDateThroughTheDialog() throws Exception {
        AccessActivity screen = openAccesses();
        screen.findViewById(R.id.button_show_all).performClick();
        tapRow(screen, 1, AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        NewAccessActivity form = follow(started);

        answerEndDateDialog(form, R.id.delete_button);
        // Removing the end date changes the button label to "sin fecha", and the row then reads
        // "en adelante" for the open end.
        assertEquals("sin fecha", ((Button) form.findViewById(R.id.button_end_date)).getText().toString());
        save(screen, started, form);

        // With no end, the access counts as current today again, so it shows even under the
        // current-only filter; the responsible column now shows sac, the user who edited it.
        screen.findViewById(R.id.button_show_only).performClick();
        assertTrue(rows(screen).contains("Desde 01/12/2024 en adelante | Acompañado por el cliente | Visita con el cliente para revisar la lista | sac | 600333444"));
        waitForUpload(screen, "JSON_ACCESS_");
        assertTrue(DateUtils.isNullDate(standInAccess(7102).getEndDate()));
        assertEquals(2, rows(screen).size());
    }

    @Test
    public void deleteAfterConfirmationIsUploadedAndGone() throws Exception {
        AccessActivity screen = openAccesses();
        // Row 0 is 7101, the only access current today, and delete asks for confirmation before
        // acting.
        tapRow(screen, 0, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("BORRAR", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(confirm, AlertDialog.BUTTON_POSITIVE);

        // The row goes at once, before the delete upload has run.
        assertEquals(0, rows(screen).size());
        StandIn.waitFor(() -> !pending("JSON_DELETE_ACCESS_"));
        assertNull(standInAccess(7101));

        AccessActivity again = openAccesses();
        again.findViewById(R.id.button_show_all).performClick();
        assertEquals(1, rows(again).size());
        assertTrue(rows(again).get(0).startsWith("Desde 01/12/2024 hasta 10/01/2025 | "));
    }

    @Test
    public void userWithoutTheRightIsRefused() throws Exception {
        // obra did not create 7101, so both edit and delete of it are refused.
        StandIn.logIn(app, "obra", "obra1234");
        AccessActivity screen = openAccesses();
        tapRow(screen, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals("No dispone de permisos para modificar el acceso", ShadowToast.getTextOfLatestToast());
        assertNull(startedForResult(screen));

        tapRow(screen, 0, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("No dispone de permisos para eliminar el acceso", ShadowToast.getTextOfLatestToast());
        assertFalse(pending("JSON_DELETE_ACCESS_"));
        assertNotNull(standInAccess(7101));
    }

    @Test
    public void offlineTheStoredCopyIsShownOrTheError() throws Exception {
        List<String> online = rows(openAccesses());
        // With no active network, the next screen cannot download and falls back to the copy
        // stored by the first, online opening.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        AccessActivity offline = openAccesses();
        assertEquals(online, rows(offline));
        TextView message = offline.findViewById(R.id.off_line);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().startsWith("OFF-LINE, trabajando con datos almacenados hace "));

        // Product 10103 was never opened online, so there is no stored copy, and the screen shows
        // the read error and an empty list.
        AccessActivity neverSeen = openAccesses(10103L);
        assertEquals(app.getString(R.string.error_reading_data), ((TextView) neverSeen.findViewById(R.id.off_line)).getText().toString());
        assertEquals(0, rows(neverSeen).size());

        // the form, never opened online, has no access types to offer and makes no access
        neverSeen.findViewById(R.id.button_add_access).performClick();
        NewAccessActivity form = follow(shadowOf(neverSeen).getNextStartedActivityForResult().intent);
        // Saving with no access types loaded is refused with the same read error, and the form
        // stays open.
        form.findViewById(R.id.button_save).performClick();
        assertEquals(app.getString(R.string.error_reading_data), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void offlineDeleteAndAddBothStayInTheStoredCopy() throws Exception {
        AccessActivity screen = openAccesses();
        screen.findViewById(R.id.button_add_access).performClick();
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        NewAccessActivity form = follow(started);
        // The form was opened, and so got its access types, while still online; only then is the
        // network removed, so the delete and the save both happen offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapRow(screen, 0, AlertDialog.BUTTON_NEGATIVE);
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        ((EditText) form.findViewById(R.id.access_details)).setText("Pintor, repasar el salón");
        save(screen, started, form);
        StandIn.waitFor(() -> screen.countProgress == 0);

        AccessActivity again = openAccesses();
        again.findViewById(R.id.button_show_all).performClick();
        // Seeing 7102 and the new access in a reopened, still offline screen shows that the stored
        // copy holds both the delete and the add.
        assertEquals(2, rows(again).size());
        rowOf(again, "Pintor, repasar el salón");
        rowOf(again, "Visita con el cliente para revisar la lista");
    }

    // ---- the rules

    @Test
    public void currentTodayCountsWholeDaysAndOpenEnds() throws Exception {
        // The five accesses sit on either side of today's edges to check that "current today"
        // compares whole days. A start late today or an end early today still counts, while an end
        // late yesterday or a start tomorrow does not, even with an open end.
        addToStandIn(10103L, "starts late today", at(0, 23, 59, 0), at(0, 23, 59, 59), "MLOPEZ");
        addToStandIn(10103L, "ended early today", at(-5, 0, 0, 0), at(0, 0, 0, 1), "MLOPEZ");
        addToStandIn(10103L, "ended yesterday", at(-5, 0, 0, 0), at(-1, 23, 59, 59), "MLOPEZ");
        addToStandIn(10103L, "starts tomorrow", at(1, 0, 0, 0), at(2, 23, 59, 59), "MLOPEZ");
        addToStandIn(10103L, "open from tomorrow", at(1, 0, 0, 0), DateUtils.nullDate(), "MLOPEZ");

        AccessActivity screen = openAccesses(10103L);
        // Only the first two are current today, and show all lists all five.
        assertEquals(2, rows(screen).size());
        rowOf(screen, "starts late today");
        rowOf(screen, "ended early today");
        screen.findViewById(R.id.button_show_all).performClick();
        assertEquals(5, rows(screen).size());
    }

    @Test
    public void nonSacUserMayTouchItsOwnOrUncreatedAccessesAndASupervisorAny() throws Exception {
        // The creator is written in lower case, differing only in case from the creator stored for
        // obra's access 7102, to check that the comparison ignores case; the empty creator checks
        // that an uncreated access is open to anyone.
        addToStandIn(PRODUCT, "creator in other case", at(0, 0, 0, 0), DateUtils.nullDate(), "jperez");
        addToStandIn(PRODUCT, "no creator", at(0, 0, 0, 0), DateUtils.nullDate(), "");
        StandIn.logIn(app, "obra", "obra1234");
        AccessActivity screen = openAccesses();
        screen.findViewById(R.id.button_show_all).performClick();

        // For obra's own access, the lower-case one and the one without a creator alike, edit
        // starts the form and delete reaches its confirmation.
        for (String details : new String[] {"Visita con el cliente para revisar la lista", "creator in other case", "no creator"}) {
            tapRow(screen, rowOf(screen, details), AlertDialog.BUTTON_POSITIVE);
            // startedForResult also consumes the start, so the next round of the loop sees only
            // its own.
            assertEquals(details, NewAccessActivity.class.getName(), startedForResult(screen));
            tapRow(screen, rowOf(screen, details), AlertDialog.BUTTON_NEGATIVE);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(details, confirm.isShowing());
            assertEquals("BORRAR", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            // Dismissing without confirming leaves the access in place for the next round.
            confirm.dismiss();
        }

        // a SAC supervisor of another role may touch any access
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SACSupervisor", "1").commit();
        // With SACSupervisor set to 1 in the default preferences, obra may now edit 7101, which
        // another user created.
        tapRow(screen, rowOf(screen, "Llaves en la oficina de obra, pedir a conserjería"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(NewAccessActivity.class.getName(), startedForResult(screen));
    }
}
