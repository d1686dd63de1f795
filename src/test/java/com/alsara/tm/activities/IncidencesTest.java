/*
 * Drives the incidence screens of a product end to end under Robolectric. Each test logs in, opens
 * ActionsActivity with a product fetched through ServiceHandler and JsonHandler, then taps through
 * to IncidencesActivity, NewIncidenceActivity, NewListActivity, CreateIncidenceActivity and the
 * edit, document and photo dialogs. Robolectric only records each started activity, so every next
 * screen is built by hand from the recorded Intent, and every finished screen's result is handed
 * back to its caller by hand. Background work is awaited by polling countProgress and the JSON_
 * and PENDING_ upload files in the files dir through StandIn.waitFor. Results are checked on the
 * views the screens build, then on what downloadUrl returns afterwards or what loadJson finds
 * cached. Offline cases clear the active network in the shadow ConnectivityManager, and queued
 * uploads are pushed on by a sync service tick or by direct UploadHandler checks.
 */
package com.alsara.tm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.dialogs.EditIncidenceDialog;
import com.alsara.tm.dialogs.NewPhotoDialog;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.TMFileHandler;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.model.Incidence;
import com.alsara.tm.model.Product;
import com.alsara.tm.model.TMList;
import com.alsara.tm.services.SyncroService;
import com.alsara.tm.utils.DateUtils;
import com.alsara.tm.utils.TaskRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: incidences of a product, new incidences and lists, editing; against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IncidencesTest {

    /**
     * The Robolectric application, read again in each setUp. Every handler here is built on it,
     * and its files dir holds the upload queue that queued() lists.
     */
    private Application app;

    /**
     * Called once for the class, ahead of any setUp, so all tests share what StandIn.start starts.
     * The per-test reset is StandIn.resetApp in setUp.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    /**
     * Runs before each test in a fixed order: resetApp first, then the application is read, then
     * camera and storage permissions are granted so the screens' permission checks pass. The
     * log-in comes last. The user name and password it stores are what LoginHandler later hands to
     * the JSON the screens upload. rightsDecideModifyAndFullAccess logs in again as another user
     * on top of this one.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.resetApp();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandIn.logIn(app, "sac", "sac1234");
    }

    /**
     * The actions screen of a product of phase 101, opened with the extras SelectProductActivity gives
     * it: the product from tmproperties, its actions from tmSeleccionTrabajo.
     */
    private ActionsActivity openActions(long orcId) {
        // Mirrors SelectProductActivity with two server round trips. The first fetches the phase's
        // products and keeps the one with the given orcId; if several match, the last wins. If
        // none matches, chosen stays null and getProductType below throws, failing the test.
        ServiceHandler sh = new ServiceHandler(app);
        JsonHandler jh = new JsonHandler(app);
        Product chosen = null;
        for (Product p : jh.getAllProducts(sh.downloadUrl("tmproperties?faseid=101"), null, null)) {
            if (p.getOrcId() == orcId) {
                chosen = p;
            }
        }
        LoginHandler lh = new LoginHandler(app);
        // The selection is posted to tmSeleccionTrabajo with the logged-in user's credentials. The
        // status text it returns is merged by readProductsStatus into the chosen product, and that
        // merged product becomes the Intent's product extra.
        String status = sh.uploadToServer(jh.createProductSelectedJson(lh.getUserName(), lh.getUserPassword(), orcId),
                "tmSeleccionTrabajo", "", 0);
        Intent intent = new Intent(app, ActionsActivity.class);
        intent.putExtra("product", jh.readProductsStatus(chosen, status));
        intent.putExtra("type", chosen.getProductType());
        // setup() takes the activity through create, start and resume, so the pending actions list
        // is filled by the time openIncidences reads it.
        return Robolectric.buildActivity(ActionsActivity.class, intent).setup().get();
    }

    /** Taps INCIDENCIAS on the actions screen and opens the screen it starts, loaded. */
    private IncidencesActivity openIncidences(long orcId) throws InterruptedException {
        ActionsActivity actions = openActions(orcId);
        ListView pending = actions.findViewById(R.id.pending_actions_list);
        Button button = null;
        // Each row is built fresh from the adapter, so every row is checked whether or not it is
        // on screen. The last row whose button reads INCIDENCIAS wins. If no row matches, button
        // stays null and performClick throws.
        for (int i = 0; i < pending.getAdapter().getCount(); i++) {
            View row = pending.getAdapter().getView(i, null, pending);
            Button b = row.findViewById(R.id.action_button);
            if (b.getText().toString().equals("INCIDENCIAS")) {
                button = b;
            }
        }
        button.performClick();
        // The click only records the start. The test checks that the recorded Intent targets
        // IncidencesActivity, then builds that screen from the same Intent, extras included.
        Intent next = shadowOf(actions).getNextStartedActivityForResult().intent;
        assertEquals(IncidencesActivity.class.getName(), next.getComponent().getClassName());
        IncidencesActivity incidences = Robolectric.buildActivity(IncidencesActivity.class, next).setup().get();
        // The screen counts as ready once countProgress is back at zero and the pager has an
        // adapter. pages() needs that adapter.
        StandIn.waitFor(() -> incidences.countProgress == 0 && ((ViewPager) incidences.findViewById(R.id.pager)).getAdapter() != null);
        return incidences;
    }


    /** Taps NUEVA on the incidences screen and opens the list screen it starts, loaded. */
    private NewIncidenceActivity openNewIncidence(IncidencesActivity incidences) throws InterruptedException {
        incidences.findViewById(R.id.button_new).performClick();
        Intent next = shadowOf(incidences).getNextStartedActivityForResult().intent;
        NewIncidenceActivity lists = Robolectric.buildActivity(NewIncidenceActivity.class, next).setup().get();
        // Only countProgress is awaited, because this screen has no pager. It is ready once all
        // its background tasks have ended.
        StandIn.waitFor(() -> lists.countProgress == 0);
        return lists;
    }

    /** The rows of a list view, as its adapter builds them. */
    private static ArrayList<View> rows(ListView list) {
        ArrayList<View> out = new ArrayList<>();
        // A list with no adapter yet yields an empty result instead of throwing. newListIsShown…
        // expects 0 rows for a product without lists, and either case gives that.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    /** Taps the list with that number and opens the incidence form it starts, with its pick lists loaded. */
    private CreateIncidenceActivity pickList(NewIncidenceActivity lists, String number) throws InterruptedException {
        ListView view = lists.findViewById(R.id.incidence_lists_view);
        ArrayList<View> rows = rows(view);
        // Every row whose listNumber text equals the number gets an item click, with its position
        // also passed as the id. The number is compared as text, so a local number such as -1
        // matches as typed. If nothing matches, nothing starts, getNextStartedActivityForResult
        // returns null, and reading .intent throws.
        for (int i = 0; i < rows.size(); i++) {
            if (text(rows.get(i), R.id.listNumber).equals(number)) {
                view.performItemClick(rows.get(i), i, i);
            }
        }
        Intent next = shadowOf(lists).getNextStartedActivityForResult().intent;
        CreateIncidenceActivity form = Robolectric.buildActivity(CreateIncidenceActivity.class, next).setup().get();
        StandIn.waitFor(() -> form.countProgress == 0);
        return form;
    }

    /** Chooses the entry with that text in a spinner, as a tap in its drop-down does. */
    private static void choose(Activity activity, int spinnerId, String entry) {
        Spinner spinner = activity.findViewById(spinnerId);
        // The cast assumes the spinner holds an ArrayAdapter of String. getPosition compares by
        // equals and returns -1 for a missing entry, which the assertion reports with the entry
        // text as its message.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
        int position = adapter.getPosition(entry);
        assertTrue(entry, position >= 0);
        spinner.setSelection(position);
        // setSelection delivers the selection callback through the main looper. Idling the looper
        // runs that callback now, so whatever the screen does on a selection is done before the
        // next step chooses or reads anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result a finished screen set back to the screen that started it. */
    private static void returnResult(Activity finished, Activity caller) {
        // Only a screen that has called finish may hand a result back. The caller's
        // onActivityResult then runs at once. The request is matched by the finished screen's own
        // Intent, and the result code and data are the ones that screen set.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * Waits until the screen's own tasks are done and the upload queue in the files dir is empty, and
     * the uploads started so far have reported (a task queued behind them on the one upload thread has).
     */
    private void waitForUploads(BaseActivity screen) throws InterruptedException {
        // The first wait covers two things: the screen's own tasks, and a files dir with no JSON_
        // or PENDING_ file left, since queued("") matches every queued name.
        StandIn.waitFor(() -> screen.countProgress == 0 && queued("").length == 0);
        // The flag sits in a one-element array so the anonymous task can set it while the local
        // variable stays effectively final.
        boolean[] behind = {false};
        new TaskRunner<Void, Void>() {
            @Override
            protected Void doInBackground(Void[] none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                behind[0] = true;
            }
        }.executeUpload();
        StandIn.waitFor(() -> behind[0]);
    }

    /** The upload files (JSON_..., PENDING_...) waiting in the files dir whose names contain the text. */
    private String[] queued(String part) {
        // Filters by name only: a file must start with JSON_ or PENDING_ and contain the part
        // anywhere. So queued("JSON_LIST_") counts only list uploads that are ready, while
        // queued("PENDING_INCIDENCE_") counts incidences still waiting. If the dir cannot be read,
        // list returns null and the callers' .length throws.
        return app.getFilesDir().list((dir, name) -> (name.startsWith("JSON_") || name.startsWith("PENDING_")) && name.contains(part));
    }

    /**
     * Works for any TextView subclass, such as a Button or an EditText. A missing id or a view of
     * another kind throws, failing the test.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The pages the pager shows now, built by its adapter. */
    private static ArrayList<View> pages(IncidencesActivity incidences) {
        ViewPager pager = incidences.findViewById(R.id.pager);
        ArrayList<View> out = new ArrayList<>();
        // instantiateItem is called for every position, so all pages the adapter holds under the
        // current all/pending filter are built, not only those the pager keeps around its current
        // item.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            out.add((View) pager.getAdapter().instantiateItem(pager, i));
        }
        return out;
    }

    /**
     * Product 10101 opens on pending incidences only. The header takes the product's name,
     * delivery and special conditions, and exactly one page is shown.
     */
    @Test
    public void incidencesOfTheProductLoadWithItsData() throws Exception {
        IncidencesActivity incidences = openIncidences(10101);
        assertEquals("Bloque 1 - 1ºA", text(incidences.getWindow().getDecorView(), R.id.product));
        assertEquals("Entrega: NO", text(incidences.getWindow().getDecorView(), R.id.product_delivery));
        assertEquals("Conds. esp.: Venta", text(incidences.getWindow().getDecorView(), R.id.product_special_conditions));
        ArrayList<View> shown = pages(incidences);
        assertEquals(1, shown.size());
        assertEquals("Mancha de humedad en la fachada del salón", text(shown.get(0), R.id.incidence_details));
        assertEquals("Humedades", text(shown.get(0), R.id.incidence_chapter));
    }

    /**
     * Walks the whole create path for product 10102. A new incidence in list 1203 appears at once
     * at the end of the pager. After the uploads it is on the server with its coded subchapter,
     * its list and a server record id, and the local cache then holds the same ids.
     */
    @Test
    public void newIncidenceInAListShowsAtOnceAndReachesTheStandIn() throws Exception {
        IncidencesActivity incidences = openIncidences(10102);
        // Show all is pressed before counting, so before does not depend on how many incidences
        // are pending. The new page is then expected at index before, the end of the pager.
        incidences.findViewById(R.id.button_show_all).performClick();
        int before = pages(incidences).size();
        NewIncidenceActivity lists = openNewIncidence(incidences);
        ArrayList<View> rows = rows(lists.findViewById(R.id.incidence_lists_view));
        // Product 10102 starts with one list, of type Lista de incidencias, flagged as the first
        // list.
        assertEquals(1, rows.size());
        assertEquals("Lista de incidencias", text(rows.get(0), R.id.listType));
        assertEquals("SÍ", text(rows.get(0), R.id.listNumberOne));

        CreateIncidenceActivity form = pickList(lists, "1203");
        choose(form, R.id.spinner_chapter, "Electricidad");
        choose(form, R.id.spinner_subchapter, "Mecanismos");
        ((EditText) form.findViewById(R.id.incidence_details)).setText("Enchufe suelto en el dormitorio");
        choose(form, R.id.spinner_estancia, "Dormitorio 1");
        // Choosing NO under correct makes a reason compulsory, so one is chosen next. That reason
        // later shows on the page as reason_not_applicable.
        choose(form, R.id.spinner_correct, "NO");
        choose(form, R.id.spinner_reason_incorrect, "Uso indebido");
        ((EditText) form.findViewById(R.id.incorrect_details)).setText("Arrancado al mover un mueble");
        choose(form, R.id.spinner_material, "SÍ");
        // Setting finished to SÍ presets the finished date button to today's date in dd/MM/yyyy,
        // which is checked against the text computed here.
        choose(form, R.id.spinner_finished, "SÍ");
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals(today, text(form.getWindow().getDecorView(), R.id.button_finished_date));
        ((EditText) form.findViewById(R.id.finished_details)).setText("Fijado");
        form.findViewById(R.id.button_save).performClick();
        // Results go back innermost first. The form returns to the lists screen, which has
        // finished by then, as returnResult asserts, and that screen passes the incidence on to
        // the incidences screen.
        returnResult(form, lists);
        returnResult(lists, incidences);

        ArrayList<View> shown = pages(incidences);
        assertEquals(before + 1, shown.size());
        View page = shown.get(before);
        assertEquals("Enchufe suelto en el dormitorio", text(page, R.id.incidence_details));
        assertEquals("Mecanismos", text(page, R.id.incidence_subchapter));
        assertEquals("Uso indebido", text(page, R.id.reason_not_applicable));
        // The done field joins the finished choice with its date, for example SÍ followed by
        // today's dd/MM/yyyy in brackets.
        assertEquals("SÍ (" + today + ")", text(page, R.id.done));

        waitForUploads(incidences);
        Incidence sent = find(new ServiceHandler(app).downloadUrl("tmSacIncidenciasDetalles?itemid=10102"), "Enchufe suelto en el dormitorio");
        // The server holds the subchapter as the code 0301, while the page shows its name,
        // Mecanismos.
        assertEquals("0301", sent.getSubchapter());
        assertEquals("Dormitorio 1", sent.getEstancia());
        assertEquals("Uso indebido", sent.getReasonNotApplicable());
        assertTrue(sent.isMaterialRequest());
        assertEquals(1203, sent.getListNumber());
        // A positive recId is a number given by the server. The local records built by
        // newIncidence use negative ids such as -7 and -5.
        assertTrue(sent.getRecId() > 0);

        // once the upload is answered the screen reads the list again: the stand-in's numbers and type
        assertFalse(sent.getType().isEmpty());
        // The page is found by its description, since re-reading the list can change page order.
        // If no page matches, shownType stays null and the equality check fails.
        String shownType = null;
        for (View shownPage : pages(incidences)) {
            if (text(shownPage, R.id.incidence_details).equals("Enchufe suelto en el dormitorio")) {
                shownType = text(shownPage, R.id.incidence_type);
            }
        }
        assertEquals(sent.getType(), shownType);
        String cache = "tmSacIncidenciasDetalles?itemid=10102";
        ServiceHandler sh = new ServiceHandler(app);
        // The cache key is the same URL text that downloadUrl used, and removeDate is applied
        // before parsing, as in pendingFilterLeavesOut… . Server ids matching the download show
        // that the cached copy was replaced by the re-read answer.
        Incidence stored = find(sh.removeDate(sh.loadJson(app, cache, "")), "Enchufe suelto en el dormitorio");
        assertEquals(sent.getRecId(), stored.getRecId());
        assertEquals(sent.getDetailId(), stored.getDetailId());
    }

    /**
     * On 10101 only one of three incidences is pending. Show all brings in the second and third
     * pages, the third being one marked not applicable, and show only returns to the single
     * pending page.
     */
    @Test
    public void showAllOrOnlyPending() throws Exception {
        IncidencesActivity incidences = openIncidences(10101);
        // EDITAR must already be enabled for this user once the screen has loaded, before any page
        // is chosen.
        assertTrue(incidences.findViewById(R.id.button_edit).isEnabled());
        incidences.findViewById(R.id.button_show_all).performClick();
        ArrayList<View> all = pages(incidences);
        assertEquals(3, all.size());
        assertEquals("Baldosa rota junto a la puerta de la cocina", text(all.get(1), R.id.incidence_details));
        assertEquals("Uso indebido", text(all.get(2), R.id.reason_not_applicable));
        incidences.findViewById(R.id.button_show_only).performClick();
        assertEquals(1, pages(incidences).size());
    }

    /**
     * ACCESOS uses a plain start, so the test reads getNextStartedActivity rather than the
     * for-result record.
     */
    @Test
    public void accessButtonOpensTheProductsAccesses() throws Exception {
        IncidencesActivity incidences = openIncidences(10101);
        incidences.findViewById(R.id.button_access).performClick();
        Intent next = shadowOf(incidences).getNextStartedActivity();
        assertEquals(AccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Bloque 1 - 1ºA", next.getStringExtra("productName"));
        // getLongExtra falls back to 0 when the extra is missing, so a missing id fails the check.
        assertEquals(10101, next.getLongExtra("numericProductId", 0));
    }

    /**
     * Each save is refused in turn with a toast, and the first unmet rule decides the message. The
     * order is: chapter and subchapter, then a reason when correct is NO, then a finished date not
     * before the incidence date. The form never finishes, so no result leaves it.
     */
    @Test
    public void checkIncidenceValuesRefusesWithItsMessage() throws Exception {
        CreateIncidenceActivity form = pickList(openNewIncidence(openIncidences(10102)), "1203");
        form.findViewById(R.id.button_save).performClick();
        assertEquals("Por favor, seleccione capítulo y subcapítulo", ShadowToast.getTextOfLatestToast());

        // Choosing only the chapter is enough to get past the first check here, because the next
        // refusal is already about the reason.
        choose(form, R.id.spinner_chapter, "Fontanería");
        choose(form, R.id.spinner_correct, "NO");
        form.findViewById(R.id.button_save).performClick();
        assertEquals("Por favor, especifique un motivo por el que la incidencia no es aplicable", ShadowToast.getTextOfLatestToast());

        choose(form, R.id.spinner_reason_incorrect, "Fuera de garantía");
        choose(form, R.id.spinner_finished, "SÍ");
        // Yesterday is the device clock minus one day, so it lies before an incidence dated today,
        // and the date rule refuses it.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        form.findViewById(R.id.button_finished_date).performClick();
        pickDate(yesterday);
        form.findViewById(R.id.button_save).performClick();
        assertEquals("La fecha de ejecución no puede ser anterior a la fecha de la incidencia", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void formsOpenedOfflineWithoutStoredPickLists() throws Exception {
        NewIncidenceActivity lists = openNewIncidence(openIncidences(10102));
        // the forms were never opened online, so no list types, rooms or reasons are stored
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // The network is cleared only after the lists screen has loaded. The new list form, never
        // opened online, then has no stored list types, so saving shows error_reading_data and
        // keeps the form open.
        NewListActivity listForm = openNewList(lists);
        listForm.findViewById(R.id.button_save).performClick();
        assertEquals(app.getString(R.string.error_reading_data), ShadowToast.getTextOfLatestToast());
        assertFalse(listForm.isFinishing());

        // The incidence form still opens offline. The reason rule is met as before, and with
        // correct set to SÍ the save goes through with no reason.
        CreateIncidenceActivity form = pickList(lists, "1203");
        choose(form, R.id.spinner_chapter, "Fontanería");
        choose(form, R.id.spinner_correct, "NO");
        form.findViewById(R.id.button_save).performClick();
        assertEquals("Por favor, especifique un motivo por el que la incidencia no es aplicable", ShadowToast.getTextOfLatestToast());
        choose(form, R.id.spinner_correct, "SÍ");
        form.findViewById(R.id.button_save).performClick();
        assertTrue(form.isFinishing());
        // With no stored rooms to choose from, the new incidence's room falls back to a dash.
        assertEquals("-", ((Incidence) shadowOf(form).getResultIntent().getSerializableExtra("newIncidence")).getEstancia());
    }

    @Test
    public void newIncidenceAskedForWhenTheListCouldNotBeReadIsShown() throws Exception {
        // as the customizing screen opens it, offline, with no stored copy of the incidences
        Intent intent = new Intent(openIncidences(10101).getIntent()).putExtra("newCustomizingIncidence", true);
        // Offline and with the cached copy deleted, the screen cannot read the list. The delete
        // must succeed, which proves the earlier online opening stored that copy. The screen shows
        // error_reading_data in off_line and, because of the newCustomizingIncidence extra, starts
        // the lists screen by itself.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertTrue(new File(app.getFilesDir(), "JSON/tmSacIncidenciasDetalles-_QMARK_-itemid-_EQUAL_-10101").delete());
        IncidencesActivity incidences = Robolectric.buildActivity(IncidencesActivity.class, intent).setup().get();
        StandIn.waitFor(() -> incidences.countProgress == 0);
        assertEquals(app.getString(R.string.error_reading_data), text(incidences.getWindow().getDecorView(), R.id.off_line));
        Intent toLists = shadowOf(incidences).getNextStartedActivityForResult().intent;
        assertEquals(NewIncidenceActivity.class.getName(), toLists.getComponent().getClassName());

        // The result is fed in by hand with a locally built incidence in list 1201 with recId -7.
        // Although no list was read, it becomes the first page.
        Incidence created = newIncidence(-7, 1201, "Grieta en el techo del salón");
        shadowOf(incidences).receiveResult(toLists, Activity.RESULT_OK, new Intent().putExtra("newIncidence", created));
        assertEquals("Grieta en el techo del salón", text(pages(incidences).get(0), R.id.incidence_details));
        // Lets the tasks started by the new incidence end before the test does.
        StandIn.waitFor(() -> incidences.countProgress == 0);
    }

    /** Sets the date in the date picker dialog that is showing and accepts it. */
    private static void pickDate(Calendar date) {
        // The latest dialog is the one the finished-date click just showed. Calendar's month is
        // zero-based, which is also what updateDate expects. The positive button fires the
        // date-set listener, and idling the looper runs anything that listener posts.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps NUEVA LISTA on the list screen and opens the new list form it starts, with its types loaded. */
    private NewListActivity openNewList(NewIncidenceActivity lists) throws InterruptedException {
        // Same pattern as openNewIncidence: take the recorded Intent, build the form from it, and
        // wait for the form's type loading to end.
        lists.findViewById(R.id.button_add_list).performClick();
        Intent next = shadowOf(lists).getNextStartedActivityForResult().intent;
        NewListActivity form = Robolectric.buildActivity(NewListActivity.class, next).setup().get();
        StandIn.waitFor(() -> form.countProgress == 0);
        return form;
    }

    @Test
    public void newListIsShownAndUploadedAndComesBackWithTheServersNumber() throws Exception {
        // Product 10103 starts with no lists. The form then proposes a list type and a first-list
        // choice that depend on the product not being delivered.
        NewIncidenceActivity lists = openNewIncidence(openIncidences(10103));
        assertEquals(0, rows(lists.findViewById(R.id.incidence_lists_view)).size());
        NewListActivity form = openNewList(lists);
        // not delivered yet: stock maintenance is proposed
        assertEquals("Mantenimiento stock", ((Spinner) form.findViewById(R.id.spinner_list_type)).getSelectedItem());
        assertEquals("NO", ((Spinner) form.findViewById(R.id.spinner_first_list)).getSelectedItem());
        choose(form, R.id.spinner_first_list, "SÍ");
        form.findViewById(R.id.button_save).performClick();
        returnResult(form, lists);
        ArrayList<View> rows = rows(lists.findViewById(R.id.incidence_lists_view));
        assertEquals(1, rows.size());
        // Before the upload, the new list carries a negative local number, and the row shows it.
        assertTrue(Long.parseLong(text(rows.get(0), R.id.listNumber)) < 0);

        waitForUploads(lists);
        // The row is rebuilt on every poll until its number no longer starts with a minus sign,
        // which means the lists screen has re-read the server's lists after the upload.
        StandIn.waitFor(() -> lists.countProgress == 0 && !text(rows(lists.findViewById(R.id.incidence_lists_view)).get(0), R.id.listNumber).startsWith("-"));
        View row = rows(lists.findViewById(R.id.incidence_lists_view)).get(0);
        TMList stored = new JsonHandler(app).extractIncidenceLists(new ServiceHandler(app).downloadUrl("tmSACHRListasNumeroSinGrupo?itemid=10103")).get(0);
        assertEquals(String.valueOf(stored.getListNumber()), text(row, R.id.listNumber));
        assertEquals("Mantenimiento stock", stored.getListType());
        // First list SÍ is stored as numberOneList 1, and the row shows SÍ again.
        assertEquals(1, stored.getNumberOneList());
        assertEquals("SÍ", text(row, R.id.listNumberOne));
    }

    @Test
    public void newListRules() throws Exception {
        // Product 10102 is delivered and already has a first list, 1203. The first save is refused
        // as a second first list. With first list set to NO, the informal type is refused for a
        // delivered property.
        NewIncidenceActivity lists = openNewIncidence(openIncidences(10102));
        NewListActivity form = openNewList(lists);
        // delivered: an incidence list is proposed
        assertEquals("Lista de incidencias", ((Spinner) form.findViewById(R.id.spinner_list_type)).getSelectedItem());
        choose(form, R.id.spinner_first_list, "SÍ");
        form.findViewById(R.id.button_save).performClick();
        assertEquals("Ya existe una primera lista para esta incidencia", ShadowToast.getTextOfLatestToast());
        choose(form, R.id.spinner_first_list, "NO");
        choose(form, R.id.spinner_list_type, "Lista Informal");
        form.findViewById(R.id.button_save).performClick();
        assertEquals("No se puede elegir Lista Informal si el inmueble ya está entregado", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    /**
     * Shows all incidences, turns the pager to the one in that room, taps EDITAR, picks the option in
     * the dialog and accepts; returns the Intent the incidences screen starts then (or null).
     */
    private Intent edit(IncidencesActivity incidences, String room, int option) {
        // Show all comes first so the room's incidence can be reached whatever its state. The
        // pager turns to the last page whose room matches, or stays where it is if none does.
        incidences.findViewById(R.id.button_show_all).performClick();
        ArrayList<View> shown = pages(incidences);
        for (int i = 0; i < shown.size(); i++) {
            if (text(shown.get(i), R.id.incidence_estancia).equals(room)) {
                ((ViewPager) incidences.findViewById(R.id.pager)).setCurrentItem(i);
            }
        }
        // EDITAR opens EditIncidenceDialog for a result, built here by hand. Documents must be the
        // preselected option before the given one is checked.
        incidences.findViewById(R.id.button_edit).performClick();
        Intent toDialog = shadowOf(incidences).getNextStartedActivityForResult().intent;
        assertEquals(EditIncidenceDialog.class.getName(), toDialog.getComponent().getClassName());
        EditIncidenceDialog dialog = Robolectric.buildActivity(EditIncidenceDialog.class, toDialog).setup().get();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonDocuments)).isChecked());
        ((RadioButton) dialog.findViewById(option)).setChecked(true);
        dialog.findViewById(R.id.ok_button).performClick();
        returnResult(dialog, incidences);
        // Once the dialog's result arrives, the screen either starts the screen for the chosen
        // option or, when the option is refused, starts nothing. In that case null is returned,
        // and the caller checks the toast.
        ShadowActivity.IntentForResult next = shadowOf(incidences).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    private CreateIncidenceActivity openForm(Intent intent) throws InterruptedException {
        // Checks that the Intent targets CreateIncidenceActivity, then builds the form and waits
        // for its pick lists the same way pickList does.
        assertEquals(CreateIncidenceActivity.class.getName(), intent.getComponent().getClassName());
        CreateIncidenceActivity form = Robolectric.buildActivity(CreateIncidenceActivity.class, intent).setup().get();
        StandIn.waitFor(() -> form.countProgress == 0);
        return form;
    }

    @Test
    public void modifyAnIncidence() throws Exception {
        IncidencesActivity incidences = openIncidences(10102);
        // The record version is read from the server before the edit so it can be compared after
        // the upload.
        long version = find(new ServiceHandler(app).downloadUrl("tmSacIncidenciasDetalles?itemid=10102"), "Baño principal").getRecVersion();
        CreateIncidenceActivity form = openForm(edit(incidences, "Baño principal", R.id.radioButtonModify));
        View screen = form.getWindow().getDecorView();
        // In modify mode the save button reads ENVIAR, and chapter, subchapter and room come
        // preset from the stored incidence.
        assertEquals("ENVIAR", text(screen, R.id.button_save));
        assertEquals("Fontanería", ((Spinner) form.findViewById(R.id.spinner_chapter)).getSelectedItem());
        assertEquals("Aparatos sanitarios", ((Spinner) form.findViewById(R.id.spinner_subchapter)).getSelectedItem());
        assertEquals("Baño principal", ((Spinner) form.findViewById(R.id.spinner_estancia)).getSelectedItem());
        ((EditText) form.findViewById(R.id.incidence_details)).setText("La mampara del baño gotea por la junta inferior");
        choose(form, R.id.spinner_material, "SÍ");
        form.findViewById(R.id.button_save).performClick();
        returnResult(form, incidences);

        // The edited incidence stays on the pager's current item, so that page is read.
        View page = pages(incidences).get(((ViewPager) incidences.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("La mampara del baño gotea por la junta inferior", text(page, R.id.incidence_details));
        waitForUploads(incidences);
        Incidence stored = find(new ServiceHandler(app).downloadUrl("tmSacIncidenciasDetalles?itemid=10102"), "Baño principal");
        assertEquals("La mampara del baño gotea por la junta inferior", stored.getDescription());
        assertTrue(stored.isMaterialRequest());
        // the same record, not a new one, sent once
        assertEquals(version + 1, stored.getRecVersion());
    }

    @Test
    public void markAnIncidenceFinished() throws Exception {
        IncidencesActivity incidences = openIncidences(10102);
        CreateIncidenceActivity form = openForm(edit(incidences, "Baño principal", R.id.radioButtonFinished));
        // preset as executed today
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals("SÍ", ((Spinner) form.findViewById(R.id.spinner_finished)).getSelectedItem());
        assertEquals(today, text(form.getWindow().getDecorView(), R.id.button_finished_date));
        // Because finished is preset to SÍ, the finished details field is already visible for
        // typing.
        assertEquals(View.VISIBLE, form.findViewById(R.id.finished_details).getVisibility());
        ((EditText) form.findViewById(R.id.finished_details)).setText("Junta cambiada");
        form.findViewById(R.id.button_save).performClick();
        returnResult(form, incidences);

        View page = pages(incidences).get(((ViewPager) incidences.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("SÍ (" + today + ")", text(page, R.id.done));
        assertEquals("Junta cambiada", text(page, R.id.details_done));
        waitForUploads(incidences);
        Incidence stored = find(new ServiceHandler(app).downloadUrl("tmSacIncidenciasDetalles?itemid=10102"), "Baño principal");
        // The server's finished date is compared only to the day, by formatting it as dd/MM/yyyy.
        assertEquals(today, new SimpleDateFormat("dd/MM/yyyy").format(stored.getDateFinished()));
        assertEquals("Junta cambiada", stored.getFinishedDetails());
    }

    @Test
    public void rightsDecideModifyAndFullAccess() throws Exception {
        // obra (JPEREZ) is neither supervisor nor editor, and the incidence in the bathroom is MLOPEZ's
        StandIn.logIn(app, "obra", "obra1234");
        // For this user, Modify on another user's incidence is refused: edit returns null because
        // nothing is started, and the toast gives the reason.
        IncidencesActivity incidences = openIncidences(10102);
        assertNull(edit(incidences, "Baño principal", R.id.radioButtonModify));
        assertEquals("No dispone de permisos para modificar esta incidencia", ShadowToast.getTextOfLatestToast());

        // Finished is still allowed, but the form opens with the description and start date
        // locked. Only the finished fields, such as the finished spinner, stay enabled.
        CreateIncidenceActivity form = openForm(edit(incidences, "Baño principal", R.id.radioButtonFinished));
        assertFalse(form.findViewById(R.id.incidence_details).isEnabled());
        assertFalse(form.findViewById(R.id.button_start_date).isEnabled());
        assertTrue(form.findViewById(R.id.spinner_finished).isEnabled());
    }

    @Test
    public void documentsOfAnIncidence() throws Exception {
        IncidencesActivity incidences = openIncidences(10101);
        Intent toDocuments = edit(incidences, "Salón", R.id.radioButtonDocuments);
        assertEquals(DetailChecklistActivity.class.getName(), toDocuments.getComponent().getClassName());
        assertEquals(3, toDocuments.getIntExtra("windowType", 0));
        DetailChecklistActivity documents = Robolectric.buildActivity(DetailChecklistActivity.class, toDocuments).setup().get();
        RecyclerView strip = documents.findViewById(R.id.imageListView);
        // The strip is ready once background loading ends with the incidence's single existing
        // document in it.
        StandIn.waitFor(() -> documents.countProgress == 0 && strip.getAdapter().getItemCount() == 1);
        assertEquals("Incidencia número: 44001", text(documents.getWindow().getDecorView(), R.id.roomName));

        // a photo: the camera writes it to the file the Intent names
        ResolveInfo camera = new ResolveInfo();
        // A ResolveInfo is registered for ACTION_IMAGE_CAPTURE, so the package manager reports an
        // app that handles the capture Intent. Its package and class names are arbitrary.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        documents.findViewById(R.id.plus_button).performClick();
        Intent toCamera = shadowOf(documents).getNextStartedActivityForResult().intent;
        // The last path segment of the output Uri names the file. A 40 by 30 JPEG is written under
        // that name in the external pictures dir before RESULT_OK is reported with no data.
        Uri output = toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(documents).receiveResult(toCamera, Activity.RESULT_OK, null);
        // After the photo comes back, the screen asks for a description through NewPhotoDialog.
        // Its result adds the photo to the strip, bringing it to 2 items.
        Intent toDescription = shadowOf(documents).getNextStartedActivityForResult().intent;
        NewPhotoDialog description = Robolectric.buildActivity(NewPhotoDialog.class, toDescription).setup().get();
        ((EditText) description.findViewById(R.id.description)).setText("Mancha tras secar");
        description.findViewById(R.id.ok_button).performClick();
        returnResult(description, documents);
        assertEquals(2, strip.getAdapter().getItemCount());

        // OK finishes the documents screen. Its result to the incidences screen is what leads to
        // the upload the test then waits for.
        documents.findViewById(R.id.ok_button).performClick();
        returnResult(documents, incidences);
        // the seed's document and the photo, sent once
        waitForUploads(incidences);
        ArrayList<Long> files = salonFiles();
        assertEquals(2, files.size());
        // The last file id is taken to be the new photo. Its thumbnail answer must carry the
        // description typed in the dialog.
        String sent = new ServiceHandler(app).downloadUrl("tmfile?fileid=" + files.get(files.size() - 1) + "&thumbnail=1");
        assertEquals("Mancha tras secar", new JSONObject(sent).getString("fileDescription"));
    }

    private ArrayList<Long> salonFiles() {
        // Looks up the incidence whose room is Salón, which find also matches on, and returns the
        // file ids the server now holds for it.
        return find(new ServiceHandler(app).downloadUrl("tmSacIncidenciasDetalles?itemid=10101"), "Salón").getFilesId();
    }

    private ConnectivityManager connectivity() {
        // Tests clear or restore the active network on this service's shadow to switch between
        // offline and online.
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Plays a tick of the upload alarm: its broadcast starts the sync service, which checks the queue. */
    private void uploadAlarmTick(PendingIntent alarm) throws Exception {
        // send() delivers the alarm's broadcast, and idling the main looper runs its receiver,
        // which must start SyncroService. Robolectric only records that start, so the service is
        // created here and given one start command, with flags 0 and start id 1.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SyncroService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SyncroService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void incidenceInAListMadeOfflineIsSentOnceTheListHasItsNumber() throws Exception {
        // once online, the forms keep their pick lists for offline use
        NewIncidenceActivity seen = openNewIncidence(openIncidences(10102));
        pickList(seen, "1203");
        openNewList(seen);
        // Product 10201 is opened while online, so its incidences and lists are stored before the
        // network is cleared.
        IncidencesActivity incidences = openIncidences(10201);
        NewIncidenceActivity lists = openNewIncidence(incidences);

        // The current network is kept so it can be restored later.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        NewListActivity listForm = openNewList(lists);
        listForm.findViewById(R.id.button_save).performClick();
        returnResult(listForm, lists);
        StandIn.waitFor(() -> lists.countProgress == 0);
        // Offline, the new list gets the local number -1, and the incidence form is opened through
        // it.
        CreateIncidenceActivity form = pickList(lists, "-1");
        choose(form, R.id.spinner_chapter, "Carpintería");
        choose(form, R.id.spinner_subchapter, "Carpintería interior");
        ((EditText) form.findViewById(R.id.incidence_details)).setText("Puerta del dormitorio roza el suelo");
        choose(form, R.id.spinner_estancia, "Dormitorio 2");
        form.findViewById(R.id.button_save).performClick();
        returnResult(form, lists);
        returnResult(lists, incidences);
        assertEquals("Puerta del dormitorio roza el suelo", text(pages(incidences).get(0), R.id.incidence_details));
        // The incidence waits as a PENDING_INCIDENCE_ file because its list has no server number
        // yet. The list itself is queued as a ready JSON_LIST_ file.
        StandIn.waitFor(() -> incidences.countProgress == 0 && queued("PENDING_INCIDENCE_").length == 1);
        assertEquals(1, queued("JSON_LIST_").length);

        // back online, the upload alarm sends the list, then the incidence with the list's number
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation;
        uploadAlarmTick(alarm);
        // On the first tick the list is sent, and once its number is known the pending incidence
        // becomes a ready JSON_INCIDENCE_ file. The second tick sends that file.
        StandIn.waitFor(() -> queued("JSON_LIST_").length == 0 && queued("JSON_INCIDENCE_").length == 1);
        uploadAlarmTick(alarm);
        waitForUploads(incidences);
        ServiceHandler sh = new ServiceHandler(app);
        long number = new JsonHandler(app).extractIncidenceLists(sh.downloadUrl("tmSACHRListasNumeroSinGrupo?itemid=10201")).get(0).getListNumber();
        assertTrue(number > 0);
        // On the server the incidence carries the list's positive number, not -1.
        assertEquals(number, find(sh.downloadUrl("tmSacIncidenciasDetalles?itemid=10201"), "Puerta del dormitorio roza el suelo").getListNumber());
    }

    @Test
    public void pendingFilterLeavesOutFinishedNotApplicableAndObservations() throws Exception {
        // This first, online opening leaves the cached answer that is edited below.
        openIncidences(10101);
        // the screen's copy, with one more incidence that is only an observation
        String url = "tmSacIncidenciasDetalles?itemid=10101";
        ServiceHandler sh = new ServiceHandler(app);
        JSONArray details = new JSONArray(sh.removeDate(sh.loadJson(app, url, "")));
        // The first incidence is copied, given its own description, esObservaciones 1 and recid
        // 6199, appended, and saved back under the same key. That gives four incidences for the
        // offline screen to read.
        JSONObject observation = new JSONObject(details.getJSONObject(0).toString());
        details.put(observation.put("descripcion", "Solo para observar").put("esObservaciones", 1).put("recid", 6199));
        sh.saveJson(app, url, details.toString(), "");

        shadowOf(connectivity()).setActiveNetworkInfo(null);
        IncidencesActivity incidences = openIncidences(10101);
        // Offline, the screen works from the cached copy, and the off_line text says how old that
        // copy is.
        assertTrue(text(incidences.getWindow().getDecorView(), R.id.off_line).startsWith("OFF-LINE, trabajando con datos almacenados hace"));
        ArrayList<View> pending = pages(incidences);
        // Only the one pending incidence is shown. The observation is left out even though it
        // copies the pending incidence's other fields. Show all then counts all 4.
        assertEquals(1, pending.size());
        assertEquals("Mancha de humedad en la fachada del salón", text(pending.get(0), R.id.incidence_details));
        incidences.findViewById(R.id.button_show_all).performClick();
        assertEquals(4, pages(incidences).size());
    }

    /** An incidence as CreateIncidenceActivity makes a new one: local record id, in a list, not finished. */
    private static Incidence newIncidence(long recId, long listNumber, String description) {
        // Arguments are passed in the order Incidence's constructor takes them. listNumber and
        // recId fill their places near the end, the rest are fixed values, and
        // DateUtils.nullDate() fills the two unset date places.
        Incidence incidence = new Incidence(new ArrayList<Long>(), 5003, "0", "", "0101", new Date(), description, 1,
                false, "", "", DateUtils.nullDate(), false, DateUtils.nullDate(), "", listNumber, "", 0, recId, 0, "");
        // The photo list and the documents-to-delete list start empty. Code that adds to them then
        // has a list to use, as negativeLocalNumbers… does with getLocalPhotos.
        incidence.setLocalPhotos(new ArrayList<String>());
        incidence.setDocumentsToDelete(new ArrayList<String>());
        incidence.setEstancia("Salón");
        return incidence;
    }

    @Test
    public void negativeLocalNumbersAreReplacedByTheServers() throws Exception {
        // the queue as the screens leave it offline: a new list, an incidence in it with a photo,
        // and an incidence in another new list that is not sent
        JsonHandler jh = new JsonHandler(app);
        LoginHandler lh = new LoginHandler(app);
        String user = lh.getUserName();
        String password = lh.getUserPassword();
        jh.createJsonToUploadList(new TMList(new Date(), -1, "Postventa", 0, 5003, 30101), user, password);
        Incidence inNewList = newIncidence(-5, -1, "Grieta en el techo del salón");
        jh.createJsonToUploadIncidence(inNewList, user, password);
        jh.createJsonToUploadIncidence(newIncidence(-6, -2, "Falta un rodapié"), user, password);
        // A JPEG and a .txt file of the same base name are written. The photo's path is then added
        // to incidence -5's local photos, so a document upload is queued for it.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "JPEG_20250101_101010.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        new TMFileHandler(app).writeTxtFile("JPEG_20250101_101010.txt", "Grieta");
        inNewList.getLocalPhotos().add(photo.getAbsolutePath());
        jh.createJsonsToUploadIncidenceDocuments(new ArrayList<String>(), inNewList, user, password);
        // Both incidences and the image wait as PENDING_ files, each still referring to a negative
        // number.
        assertEquals(2, queued("PENDING_INCIDENCE_").length);
        assertEquals(1, queued("PENDING_INC_IMAGE_").length);

        // each check of the queue (as the sync service makes it) sends what has its server numbers
        UploadHandler uploads = UploadHandler.getInstance(app, null);
        // Each check moves the chain on by one step. First the list is sent and the incidence in
        // it becomes ready. Then that incidence is sent and its image becomes ready. Finally the
        // image is sent.
        uploads.checkFilesToUpload(false);
        StandIn.waitFor(() -> queued("JSON_LIST_").length == 0 && queued("JSON_INCIDENCE_").length == 1);
        uploads.checkFilesToUpload(false);
        StandIn.waitFor(() -> queued("JSON_INCIDENCE_").length == 0 && queued("JSON_INC_IMAGE_").length == 1);
        uploads.checkFilesToUpload(false);
        StandIn.waitFor(() -> queued("JSON_INC_IMAGE_").length == 0);

        ServiceHandler sh = new ServiceHandler(app);
        long number = jh.extractIncidenceLists(sh.downloadUrl("tmSACHRListasNumeroSinGrupo?itemid=30101")).get(0).getListNumber();
        Incidence stored = find(sh.downloadUrl("tmSacIncidenciasDetalles?itemid=30101"), "Grieta en el techo del salón");
        assertEquals(number, stored.getListNumber());
        assertEquals(1, stored.getFilesId().size());
        // The incidence in list -2 stays pending with its local list number unchanged, because no
        // list -2 was ever sent.
        String left = new TMFileHandler(app).readTxtFile(queued("PENDING_INCIDENCE_")[0]);
        assertTrue(left.contains("\"numeroLista\":-2"));
    }

    /** The incidence with that description, or in that room, in an incidence list answer. */
    private Incidence find(String json, String description) {
        // Matches on description or on room, and returns the first match in the answer's order,
        // which is how room names such as Baño principal find their incidence. If nothing matches,
        // the AssertionError fails the test and names the text searched for.
        for (Incidence incidence : new JsonHandler(app).extractIncidencesJson(json)) {
            if (incidence.getDescription().equals(description) || incidence.getEstancia().equals(description)) {
                return incidence;
            }
        }
        throw new AssertionError("no incidence " + description);
    }
}
