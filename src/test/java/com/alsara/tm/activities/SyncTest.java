/*
 * Drives the sync screen end to end under Robolectric: each test opens it from the menu, walks the
 * cascading spinners with choose and pick, ticks step boxes through syncNow, waits with
 * StandIn.waitFor until the progress dialog closes, then checks files under the app's JSON and
 * DOCUMENT folders. Connectivity is switched by swapping the shadowed active NetworkInfo between
 * the one captured in setUp and null, so screens opened afterwards must read the cache the sync
 * wrote. Every test depends on setUp having reset the app and logged in again, and on startStandIn
 * having run once for the class.
 */
package com.alsara.tm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.SharedPreferencesHandler;
import com.alsara.tm.model.Product;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: sync data for offline work from the stand-in, then work offline from that cache. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Every step checkbox of the sync screen; passing all of them to syncNow runs the full set of
     * steps.
     */
    private static final int[] ALL_BOXES = {R.id.box_products, R.id.box_works, R.id.box_sac, R.id.box_delivery,
            R.id.box_cleanings, R.id.box_customizations, R.id.box_incidences, R.id.box_images};

    private Application app;
    /**
     * The active network as it stood right after login; setOnline(true) puts this same object
     * back, so it must be captured before any test turns the network off.
     */
    private NetworkInfo network;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Started once for the whole class; setUp only resets app state and logs in again before
        // each test.
        StandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        StandIn.resetApp();
        app = RuntimeEnvironment.getApplication();
        // Storage and internet permissions are granted up front so the screens can write cache
        // files and download without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        StandIn.logIn(app, "sac", "sac1234");
        new SharedPreferencesHandler(app).setLastUpdateCheck();
        // Read after login, while the shadow still reports a connection.
        network = connectivity().getActiveNetworkInfo();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * With false, getActiveNetworkInfo returns null and the screens show their off-line banner;
     * true restores the NetworkInfo saved in setUp.
     */
    private void setOnline(boolean online) {
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    /**
     * True only when no BaseActivity progress counter is raised and the latest dialog is not a
     * showing ProgressDialog; other activity types skip the counter check, and a showing
     * AlertDialog still counts as idle.
     */
    private static boolean idle(Activity activity) {
        Dialog latest = ShadowDialog.getLatestDialog();
        return (!(activity instanceof BaseActivity) || ((BaseActivity) activity).countProgress == 0)
                && (latest == null || !latest.isShowing() || !(latest instanceof ProgressDialog));
    }

    private static int position(Spinner spinner, String text) {
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getCount(); i++) {
            if (((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the selected view's text, so callers first wait until the wanted entry exists, since
     * an empty spinner has no selected view.
     */
    private static String shown(Spinner spinner) {
        return ((TextView) spinner.getSelectedView()).getText().toString();
    }

    /** Waits until the spinner offers the text and nothing is loading, then picks it as a user does. */
    private static void choose(Activity activity, int spinnerId, String text) throws InterruptedException {
        Spinner spinner = activity.findViewById(spinnerId);
        // Both conditions are needed because each spinner is refilled after the previous choice;
        // selecting before the entry appears would find position -1.
        StandIn.waitFor(() -> idle(activity) && position(spinner, text) >= 0);
        spinner.setSelection(position(spinner, text));
        // A selection starts loading the next spinner, so waiting again lets the following choose
        // start from a settled screen.
        StandIn.waitFor(() -> idle(activity));
    }

    private Intent menuIntent() {
        // Rebuilds the extras MenuActivity gets after a login, reusing the stored login result
        // instead of logging in again.
        return new Intent(app, MenuActivity.class).putExtra("loginName", "sac")
                .putExtra("loginJson", new LoginHandler(app).getLoginResultJson()).putExtra("password", "sac1234");
    }

    private SyncActivity openSyncFromMenu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent()).setup().get();
        // Uses the real menu button, asserts the intent it starts targets SyncActivity, and then
        // builds the sync screen from that very intent.
        menu.findViewById(R.id.syncButton).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SyncActivity.class, next).setup().get();
    }

    private static void pick(SyncActivity sync, String zone, String phase, String type, String block, String product)
            throws InterruptedException {
        // The cascade must go in this order: zone, phase, product type, an optional block, then
        // product; block is null for types whose products have none, as with "Zona Común Fase".
        choose(sync, R.id.spinnerZones, zone);
        choose(sync, R.id.spinnerPhases, phase);
        choose(sync, R.id.spinnerProductTypes, type);
        if (block != null) {
            choose(sync, R.id.spinnerBlocks, block);
        }
        choose(sync, R.id.spinnerProducts, product);
    }

    /** Ticks the boxes, taps "sync now" and returns the progress dialog it shows. */
    private static ProgressDialog syncNow(SyncActivity sync, int... boxes) {
        // Boxes are set directly rather than clicked; the tap on sync_now starts the run, so its
        // progress dialog is the latest one right after.
        for (int id : boxes) {
            ((CheckBox) sync.findViewById(id)).setChecked(true);
        }
        sync.findViewById(R.id.sync_now).performClick();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    private File cache(String url) {
        // Mirrors the cache's file naming: "?", "&" and "=" become text markers, so
        // tmLimpiezas?itemid=10101 is stored as tmLimpiezas-_QMARK_-itemid-_EQUAL_-10101 under
        // files/JSON.
        return new File(new File(app.getFilesDir(), "JSON"), url.replace("?", "-_QMARK_-").replace("&", "-_AND_-").replace("=", "-_EQUAL_-"));
    }

    private String cached(String url) {
        ServiceHandler sh = new ServiceHandler(app);
        // loadJson returns the body behind a save-date prefix, and removeDate strips it so callers
        // compare the plain body.
        return sh.removeDate(sh.loadJson(app, url, ""));
    }

    private <T extends Activity> T open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        StandIn.waitFor(() -> idle(activity));
        return activity;
    }

    private static String offLineNotice(Activity screen) {
        TextView notice = screen.findViewById(R.id.off_line);
        // Yields the off_line banner text only while it is visible, so an online screen gives an
        // empty string.
        return notice.getVisibility() == View.VISIBLE ? notice.getText().toString() : "";
    }

    @Test
    public void syncFromTheMenuDownloadsEveryTickedStepIntoTheCache() throws Exception {
        SharedPreferencesHandler preferences = new SharedPreferencesHandler(app);
        // A last chosen product with a different zone and phase is stored first, to show that
        // syncing another product leaves it unchanged.
        Product chosen = new Product("", 0, "Portal A - 1º", 0, 0, null);
        chosen.setProductZone("Valencia");
        chosen.setProductPhase("Jardines del Turia");
        preferences.setLastChosenProduct(chosen);
        SyncActivity sync = openSyncFromMenu();
        pick(sync, "Madrid", "Residencial Los Olivos - Fase 1", "vivienda", "Bloque 1", "Bloque 1 - 1ºA");
        ProgressDialog progress = syncNow(sync, ALL_BOXES);
        assertTrue(progress.isShowing());
        // The message for the first of 18 steps is already shown when the tap returns.
        assertEquals("PASO 1 DE 18: VIVIENDAS\nLeyendo listado de fases", shadowOf(progress).getMessage().toString());
        StandIn.waitFor(() -> !progress.isShowing());
        // No later dialog replaced the progress one, so the run ended without an error or cancel
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);

        // One file per ticked step: the phase list, the properties of each phase, and for the
        // picked product its work selection, three checklist kinds, cleaning, customization,
        // reforms and incidence data.
        for (String url : new String[] {"tmdevelopments", "tmproperties?faseid=101", "tmproperties?faseid=102",
                "tmproperties?faseid=201", "tmproperties?faseid=301", "tmSeleccionTrabajo10101",
                "tmchecklist?itemid=LO1-B1-1A&sacobra=OBRA", "tmchecklist?itemid=LO1-B1-1A&sacobra=SAC",
                "tmchecklist?itemid=LO1-B1-1A&sacobra=ENTREGA", "tmLimpiezas?itemid=10101",
                "tmPersonalizacion?itemid=LO1-B1-1A", "tmReformas?itemid=LO1-B1-1A", "tmCapituloSubcapitulo",
                "tmSACHRListasNumeroSinGrupo?itemid=10101", "tmSacIncidencias?itemid=10101",
                "tmSacIncidenciasDetalles?itemid=10101"}) {
            assertTrue(url, cache(url).isFile());
        }
        // the documents of the product's checklists (2, 3), cleaning (5) and customization (4)
        List<String> documents = Arrays.asList(new File(app.getFilesDir(), "DOCUMENT").list());
        for (String id : new String[] {"2", "3", "4", "5"}) {
            assertTrue(documents.toString(), documents.contains(id + ".tm") && documents.contains(id + ".dat"));
        }
        // Eight entries means exactly one .tm and .dat pair for each of the four documents and
        // nothing more.
        assertEquals(8, documents.size());
        // the product last chosen to work on keeps its own zone and phase
        assertEquals("Valencia", preferences.getLastChosenProduct().getProductZone());
        assertEquals("Jardines del Turia", preferences.getLastChosenProduct().getProductPhase());

        // the incidence header is cached in the shape the incidences screen reads, and it loads offline
        assertEquals(5001, new JsonHandler(app).extractIncidenceId(cached("tmSacIncidencias?itemid=10101")));
        // Going offline before the screen opens forces IncidencesActivity to build from the cache
        // just written.
        setOnline(false);
        // The product comes from the sync screen's own spinner, so its ids match the ones that
        // were synced.
        Product product = (Product) ((Spinner) sync.findViewById(R.id.spinnerProducts)).getSelectedItem();
        Intent toIncidences = new Intent(app, IncidencesActivity.class).putExtra("productName", product.getName())
                .putExtra("productId", product.getId()).putExtra("numericProductId", product.getOrcId())
                .putExtra("product", product);
        IncidencesActivity incidences = open(toIncidences);
        assertTrue(offLineNotice(incidences).startsWith("OFF-LINE"));
        ViewPager pager = incidences.findViewById(R.id.pager);
        // A pager with at least one page shows the incidences were built from the cached data.
        assertTrue(pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
    }

    @Test
    public void allProductsSyncsEachProductOfTheListAndNotTheAllEntry() throws Exception {
        SyncActivity sync = openSyncFromMenu();
        pick(sync, "Madrid", "Residencial Los Olivos - Fase 1", "TODO", "Bloque 2", "TODOS LOS PRODUCTOS");
        ProgressDialog progress = syncNow(sync, R.id.box_cleanings, R.id.box_images);
        StandIn.waitFor(() -> !progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        // Each real product of the block, 10201 and 10202, gets its work selection and cleaning
        // files.
        assertTrue(cache("tmSeleccionTrabajo10201").isFile() && cache("tmSeleccionTrabajo10202").isFile());
        assertTrue(cache("tmLimpiezas?itemid=10201").isFile() && cache("tmLimpiezas?itemid=10202").isFile());
        // No files exist under id 0, which would mean the all entry itself had been synced.
        assertFalse(cache("tmSeleccionTrabajo0").exists());
        assertFalse(cache("tmLimpiezas?itemid=0").exists());
    }

    @Test
    public void aProductWithoutBlockIsSyncedSavedWithNoBlockAndSyncedAgainWhenRestored() throws Exception {
        SyncActivity sync = openSyncFromMenu();
        pick(sync, "Madrid", "Residencial Los Olivos - Fase 1", "vivienda", "Bloque 1", "Bloque 1 - 1ºA");
        // A product with a block is picked first, then one without, so the block chosen before
        // must not stay on the saved choice.
        pick(sync, "Madrid", "Residencial Los Olivos - Fase 1", "Zona Común Fase", null, "Piscina");
        ProgressDialog progress = syncNow(sync, R.id.box_cleanings);
        StandIn.waitFor(() -> !progress.isShowing());
        // The saved sync choice holds an empty block rather than the earlier "Bloque 1".
        assertEquals("", new SharedPreferencesHandler(app).getLastChosenProductSync().getProductBlock());

        SyncActivity again = openSyncFromMenu();
        // Reopening restores the saved choice; the product spinner must reach Piscina even though
        // the product has no block.
        StandIn.waitFor(() -> idle(again) && position(again.findViewById(R.id.spinnerProducts), "Piscina") >= 0);
        assertEquals("Piscina", shown(again.findViewById(R.id.spinnerProducts)));
        ProgressDialog second = syncNow(again, R.id.box_cleanings);
        StandIn.waitFor(() -> !second.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == second);
    }

    @Test
    public void backCancelsTheSync() throws Exception {
        SyncActivity sync = openSyncFromMenu();
        // Waits for the button to be enabled so the tap is not ignored while the spinners are
        // still loading.
        StandIn.waitFor(() -> sync.findViewById(R.id.sync_now).isEnabled() && idle(sync));
        ProgressDialog progress = syncNow(sync, R.id.box_products);
        progress.onBackPressed();
        // Idling the main looper runs the cancellation, which dismisses the progress dialog and
        // raises the cancel alert.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        AlertDialog cancelled = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Descarga cancelada", ((TextView) cancelled.findViewById(android.R.id.message)).getText().toString());
        // The pause lets any background step still running finish; afterwards no newer dialog may
        // replace the cancel alert and no work-selection file may exist.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == cancelled);
        for (String name : new File(app.getFilesDir(), "JSON").list()) {
            assertFalse(name, name.startsWith("tmSeleccionTrabajo"));
        }
    }

    @Test
    public void failedDownloadsShowTheirDialog() throws Exception {
        // online spinners, then the network drops before "sync now": the first step fails
        SyncActivity sync = openSyncFromMenu();
        StandIn.waitFor(() -> sync.findViewById(R.id.sync_now).isEnabled() && idle(sync));
        // Dropping the network after the spinners are filled makes the first step fail, not the
        // screen setup.
        setOnline(false);
        ProgressDialog progress = syncNow(sync, R.id.box_works);
        StandIn.waitFor(() -> !progress.isShowing());
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error en la descarga, inténtelo en otro momento",
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the failure alert keeps the sync screen open for another try.
        assertFalse(sync.isFinishing());

        // no network when the screen opens: the spinners can't be filled, and OK closes it
        SyncActivity offline = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // Waits for a new alert, distinct from the earlier failure one, raised because the
        // spinners cannot load offline.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != failed);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void cacheFileNamesAndAges() {
        ServiceHandler sh = new ServiceHandler(app);
        // Lower bound for the save time stamped into the cached text.
        long before = System.currentTimeMillis();
        sh.saveJson(app, "tmchecklist?itemid=A&sacobra=OBRA", "[1]", "");
        // The last argument is appended to the file name, giving tmSeleccionTrabajo10101.
        sh.saveJson(app, "tmSeleccionTrabajo", "{}", "10101");
        File named = new File(app.getFilesDir(), "JSON/tmchecklist-_QMARK_-itemid-_EQUAL_-A-_AND_-sacobra-_EQUAL_-OBRA");
        assertTrue(named.isFile());
        assertTrue(new File(app.getFilesDir(), "JSON/tmSeleccionTrabajo10101").isFile());

        String stored = sh.loadJson(app, "tmchecklist?itemid=A&sacobra=OBRA", "");
        // The stored text starts with a three-character marker, then the save time in
        // milliseconds, then ">>>"; that time must fall between before and now.
        long date = Long.parseLong(stored.substring(3, stored.indexOf(">>>")));
        assertTrue(date >= before && date <= System.currentTimeMillis());
        assertEquals("[1]", sh.removeDate(stored));
        // Fresh data is aged in seconds; text without the date prefix has no age, and a name never
        // saved loads as null.
        assertTrue(sh.localDataAge(stored).endsWith(" segundos"));
        assertNull(sh.localDataAge("[1]"));
        assertNull(sh.loadJson(app, "tmchecklist?itemid=B&sacobra=OBRA", ""));

        // Ages round down to whole units: under 60000 ms seconds, then minutes, hours from 3600000
        // ms, days, 30-day months and 360-day years, with a singular word for exactly one unit, so
        // 90000 ms gives one minute.
        assertEquals("59 segundos", sh.convertAgeToString(59999));
        assertEquals("un minuto", sh.convertAgeToString(90000));
        assertEquals("59 minutos", sh.convertAgeToString(3599999));
        assertEquals("una hora", sh.convertAgeToString(3600000));
        assertEquals("2 horas", sh.convertAgeToString(7200000));
        assertEquals("un día", sh.convertAgeToString(24 * 3600000L));
        assertEquals("29 días", sh.convertAgeToString(29 * 24 * 3600000L));
        assertEquals("un mes", sh.convertAgeToString(30 * 24 * 3600000L));
        assertEquals("11 meses", sh.convertAgeToString(359 * 24 * 3600000L));
        assertEquals("un año", sh.convertAgeToString(360 * 24 * 3600000L));
        assertEquals("2 años", sh.convertAgeToString(720 * 24 * 3600000L));
    }

    @Test
    public void offlineScreensOpenFromTheSyncedCacheAndQueueChanges() throws Exception {
        SyncActivity sync = openSyncFromMenu();
        pick(sync, "Madrid", "Residencial Los Olivos - Fase 1", "TODO", "Bloque 2", "TODOS LOS PRODUCTOS");
        // Every step except products and images runs for all products of Bloque 2.
        ProgressDialog progress = syncNow(sync, R.id.box_works, R.id.box_sac, R.id.box_delivery, R.id.box_cleanings,
                R.id.box_customizations, R.id.box_incidences);
        StandIn.waitFor(() -> !progress.isShowing());
        // accesses are no sync step: an online visit leaves them in the cache
        Intent toAccess = new Intent(app, AccessActivity.class).putExtra("productName", "Bloque 2 - 1ºA")
                .putExtra("numericProductId", 10201L);
        assertEquals("", offLineNotice(open(toAccess)));

        setOnline(false);
        // Started without extras while offline, so its spinners can only be filled from the cache.
        SelectProductActivity select = Robolectric.buildActivity(SelectProductActivity.class).setup().get();
        choose(select, R.id.spinnerZones, "Madrid");
        choose(select, R.id.spinnerPhases, "Residencial Los Olivos - Fase 1");
        choose(select, R.id.spinnerProductTypes, "vivienda");
        choose(select, R.id.spinnerBlocks, "Bloque 2");
        choose(select, R.id.spinnerProducts, "Bloque 2 - 1ºA");
        // The offline banner also states how old the stored data is.
        assertTrue(offLineNotice(select).startsWith("OFF-LINE, trabajando con datos almacenados hace "));
        select.findViewById(R.id.ok).performClick();
        // Waits until the OK tap's work is done before reading the activity it started.
        StandIn.waitFor(() -> select.countProgress == 0);
        ActionsActivity actions = open(shadowOf(select).getNextStartedActivity());

        // every action's screen opens from the cache with its notice
        ListView pending = actions.findViewById(R.id.pending_actions_list);
        Map<String, Activity> screens = new LinkedHashMap<>();
        Map<Activity, Intent> openedWith = new HashMap<>();
        // Clicks each pending action button in list order, opens the screen it starts and keeps it
        // under the button's text, together with its intent for returning results later.
        for (int i = 0; i < pending.getAdapter().getCount(); i++) {
            Button action = pending.getAdapter().getView(i, null, pending).findViewById(R.id.action_button);
            action.performClick();
            Intent next = shadowOf(actions).getNextStartedActivity();
            Activity screen = open(next);
            screens.put(action.getText().toString(), screen);
            openedWith.put(screen, next);
            assertTrue(action.getText() + ": " + offLineNotice(screen), offLineNotice(screen).startsWith("OFF-LINE"));
        }
        // Seven screens must open, in this order, each from the cache.
        assertEquals(Arrays.asList("CHECKLIST OBRA", "CHECKLIST SAC", "AUDITORÍA DE EQUIPAMIENTOS Y SUMINISTROS",
                "INCIDENCIAS", "PERSONALIZACIONES Y REFORMAS", "LIMPIEZAS", "Auditoría checklist SAC - recepción"),
                new ArrayList<>(screens.keySet()));
        IncidencesActivity incidences = (IncidencesActivity) screens.get("INCIDENCIAS");
        incidences.findViewById(R.id.button_access).performClick();
        // The access screen opened from incidences reads the cache left by the online visit
        // earlier in this test.
        assertTrue(offLineNotice(open(shadowOf(incidences).getNextStartedActivity())).startsWith("OFF-LINE"));

        // a cleaning answered offline is queued; its upload fails and arms the retry alarm
        CleaningActivity cleaning = (CleaningActivity) screens.get("LIMPIEZAS");
        ListView rows = cleaning.findViewById(R.id.cleaning_items);
        // Marks the first cleaning row OK and sends; confirming the alert finishes the screen.
        rows.getChildAt(0).findViewById(R.id.ok_button).performClick();
        cleaning.findViewById(R.id.sendButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(cleaning::isFinishing);
        // Hands the cleaning result back to ActionsActivity as a return from that screen would.
        shadowOf(actions).receiveResult(openedWith.get(cleaning), shadowOf(cleaning).getResultCode(), shadowOf(cleaning).getResultIntent());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        StandIn.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // The failed upload leaves exactly one queued JSON_ file.
        assertEquals(1, pendingUploads().size());

        // the network is back and the user returns to the menu: the change is sent
        setOnline(true);
        // Creating the menu while online is what sends the queued change, after which the queue
        // file disappears.
        Robolectric.buildActivity(MenuActivity.class, menuIntent()).setup();
        StandIn.waitFor(() -> pendingUploads().isEmpty());
        String server = new ServiceHandler(app).downloadUrl("tmLimpiezas?itemid=10201");
        // Reads the current remote answer for the product's cleanings and checks that the sent
        // value arrived.
        assertTrue(server, server.contains("\"SCLLimpieza2Enum\":2"));
    }

    private List<String> pendingUploads() {
        // Queued uploads are files directly in the files folder whose names start with JSON_,
        // apart from the cache kept inside the JSON folder.
        List<String> names = new ArrayList<>();
        for (String name : app.getFilesDir().list()) {
            if (name.startsWith("JSON_")) {
                names.add(name);
            }
        }
        return names;
    }
}
