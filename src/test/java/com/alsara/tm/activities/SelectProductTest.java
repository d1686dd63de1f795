/*
 * Robolectric tests open the product chooser, either from the menu with the login extras or
 * directly. They drive its cascading spinners (zone, phase, type, block, product) or a simulated
 * QR scan, then check the Intent and screen of ActionsActivity. Choices start loads, so each
 * helper waits for select.countProgress to return to 0 before reading anything. selectScreen keeps
 * the controller of the last chooser opened, so backFromActions can replay the return from the
 * actions screen on it. Offline runs clear the active network info and check that stored data
 * still opens products that were opened before. Other tests cover preselection of the last choice,
 * how lists are derived, action buttons and pending-upload counters.
 */
package com.alsara.tm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.SharedPreferencesHandler;
import com.alsara.tm.model.Product;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4 against the stand-in: choose a product with the spinners or a QR scan, see its done and
 * pending actions, and open the screen of each pending action.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectProductTest {

    /**
     * Reset by setUp before every test.
     */
    private Application app;
    /**
     * Replaced by each call to open; backFromActions always acts on the most recently opened
     * chooser.
     */
    private ActivityController<SelectProductActivity> selectScreen;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Started once for the whole class, while resetApp in setUp clears app state before each
        // test.
        StandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        StandIn.resetApp();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        StandIn.logIn(app, "sac", "sac1234");
        new SharedPreferencesHandler(app).setLastUpdateCheck();
    }

    private SelectProductActivity openFromMenu() throws Exception {
        // The menu reads the login name, password and login JSON from its Intent, so the JSON
        // comes from the login done in setUp.
        Intent toMenu = new Intent(app, MenuActivity.class)
                .putExtra("loginName", "sac").putExtra("password", "sac1234")
                .putExtra("loginJson", new LoginHandler(app).getLoginResultJson());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, toMenu).setup().get();
        menu.findViewById(R.id.selectProductButton).performClick();
        // The menu starts the chooser for a result, so the next started-for-result Intent is the
        // one opened.
        Intent next = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(SelectProductActivity.class.getName(), next.getComponent().getClassName());
        return open(next);
    }

    private SelectProductActivity open(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume. The wait then also needs the
        // product spinner's adapter, since countProgress can be 0 before any load has started.
        selectScreen = Robolectric.buildActivity(SelectProductActivity.class, intent).setup();
        SelectProductActivity select = selectScreen.get();
        Spinner products = select.findViewById(R.id.spinnerProducts);
        StandIn.waitFor(() -> select.countProgress == 0 && products.getAdapter() != null);
        return select;
    }

    /** The user goes back from the actions screen to the last screen opened. */
    private void backFromActions(Intent toActions) {
        // Replays the lifecycle of coming back: pause and stop, the actions screen's
        // RESULT_CANCELED for the Intent it was started with, then restart, start and resume.
        selectScreen.pause().stop();
        shadowOf(selectScreen.get()).receiveResult(toActions, Activity.RESULT_CANCELED, null);
        selectScreen.restart().start().resume();
    }

    /** The entries a spinner's list shows, in order. */
    private static List<String> offered(Activity activity, int spinnerId) {
        // Labels are read from the drop-down views, so each drop-down row must be a TextView.
        Spinner spinner = activity.findViewById(spinnerId);
        SpinnerAdapter adapter = spinner.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((TextView) adapter.getDropDownView(i, null, spinner)).getText().toString());
        }
        return labels;
    }

    /** What the spinner shows as chosen. */
    private static String shown(Activity activity, int spinnerId) {
        return ((TextView) ((Spinner) activity.findViewById(spinnerId)).getSelectedView()).getText().toString();
    }

    /** Picks the entry with this label, as a user does in the spinner's list, and waits for what it loads. */
    private static void choose(SelectProductActivity select, int spinnerId, String entry) throws Exception {
        // indexOf gives -1 for a label not offered, which fails with the label in the message
        // instead of selecting a wrong entry.
        int position = offered(select, spinnerId).indexOf(entry);
        assertTrue(entry + " offered", position >= 0);
        ((Spinner) select.findViewById(spinnerId)).setSelection(position);
        // Selecting an entry starts the loads for the spinners below it; the wait keeps the next
        // choose from reading a stale list.
        StandIn.waitFor(() -> select.countProgress == 0);
    }

    /**
     * Order matters because each choice refills the spinners after it; block is null for types
     * whose block spinner is hidden.
     */
    private static void chooseProduct(SelectProductActivity select, String zone, String phase, String type,
                                      String block, String product) throws Exception {
        choose(select, R.id.spinnerZones, zone);
        choose(select, R.id.spinnerPhases, phase);
        choose(select, R.id.spinnerProductTypes, type);
        if (block != null) {
            choose(select, R.id.spinnerBlocks, block);
        }
        choose(select, R.id.spinnerProducts, product);
    }

    /** Taps OK and returns the Intent of the actions screen it starts (null if none). */
    private static Intent tapOk(SelectProductActivity select) throws Exception {
        // A null result means OK opened nothing, as happens offline for a product never opened
        // online.
        select.findViewById(R.id.ok).performClick();
        StandIn.waitFor(() -> select.countProgress == 0);
        ShadowActivity.IntentForResult next = shadowOf(select).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    private static List<String> names(List<Product> products) {
        List<String> names = new ArrayList<>();
        for (Product p : products) {
            names.add(p.getName());
        }
        return names;
    }

    /**
     * populateItems makes the ListView build its child views, which do not exist in a test until
     * then.
     */
    private static List<View> rows(ListView list) {
        shadowOf(list).populateItems();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> pendingButtons(ActionsActivity actions) {
        List<String> labels = new ArrayList<>();
        for (View row : rows(actions.findViewById(R.id.pending_actions_list))) {
            labels.add(((Button) row.findViewById(R.id.action_button)).getText().toString());
        }
        return labels;
    }

    /**
     * Fails the test when no pending row has a button with that label.
     */
    private static Button pendingButton(ActionsActivity actions, String label) {
        for (View row : rows(actions.findViewById(R.id.pending_actions_list))) {
            Button button = row.findViewById(R.id.action_button);
            if (button.getText().toString().equals(label)) {
                return button;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A null active network is what the screens read as offline.
     */
    private void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void spinnersChooseAProductAndOkOpensItsActions() throws Exception {
        SelectProductActivity select = openFromMenu();
        chooseProduct(select, "Madrid", "Residencial Los Olivos - Fase 1", "vivienda", "Bloque 1", "Bloque 1 - 1ºB");
        assertEquals("Bloque 1 - 1ºB", shown(select, R.id.spinnerProducts));

        // tapOk waits for countProgress to return to 0 before reading the started Intent.
        Intent toActions = tapOk(select);
        assertEquals(ActionsActivity.class.getName(), toActions.getComponent().getClassName());
        Product product = (Product) toActions.getSerializableExtra("product");
        assertEquals("LO1-B1-1B", product.getId());
        assertEquals(10102, product.getOrcId());
        assertEquals("vivienda", toActions.getStringExtra("type"));
        // Online the actions Intent has no localDataAge; in the offline tests it does.
        assertFalse(toActions.hasExtra("localDataAge"));
        // every product of block 1 of the phase, whatever its type
        @SuppressWarnings("unchecked")
        List<Product> inBlock = (List<Product>) toActions.getSerializableExtra("productsInBlock");
        assertEquals(Arrays.asList("Bloque 1 - 1ºA", "Bloque 1 - 1ºB", "Bloque 1 - 2ºA", "Portal Bloque 1", "Local 1"),
                names(inBlock));

        // The actions screen is built from the Intent the chooser started, so it shows what that
        // Intent carried.
        ActionsActivity actions = Robolectric.buildActivity(ActionsActivity.class, toActions).setup().get();
        assertEquals("vivienda", text(actions, R.id.productType));
        assertEquals("Bloque 1 - 1ºB", text(actions, R.id.productName));
        assertEquals(Arrays.asList("CHECKLIST SAC", "INCIDENCIAS", "LIMPIEZAS", "Auditoría checklist SAC - recepción"),
                pendingButtons(actions));
        // The expected date is formatted from the same instant with the same pattern and default
        // time zone, so the check holds in any zone.
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        List<View> done = rows(actions.findViewById(R.id.done_actions_list));
        assertEquals(2, done.size());
        assertEquals("CHECKLIST OBRA", ((TextView) done.get(0).findViewById(R.id.action_name)).getText().toString());
        assertEquals(day.format(new Date(1700470800000L)),
                ((TextView) done.get(0).findViewById(R.id.action_date)).getText().toString());
        assertEquals("AUDITORÍA DE EQUIPAMIENTOS Y SUMINISTROS",
                ((TextView) done.get(1).findViewById(R.id.action_name)).getText().toString());
        // off_line is hidden because the load ran online and no upload is pending.
        assertEquals(View.GONE, actions.findViewById(R.id.off_line).getVisibility());
    }

    @Test
    public void qrScanFillsTheSpinnersAndOpensTheActions() throws Exception {
        SelectProductActivity select = openFromMenu();
        // The QR button starts the zxing SCAN action aimed at the journeyapps CaptureActivity.
        select.findViewById(R.id.qr_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(select).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(com.journeyapps.barcodescanner.CaptureActivity.class.getName(),
                scan.intent.getComponent().getClassName());

        // the scanner app answers with the text of the QR code
        shadowOf(select).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "MP-1-AT"));
        StandIn.waitFor(() -> select.countProgress == 0);
        // Exactly one actions Intent follows the scan; the second read finding none rules out a
        // duplicate start.
        ShadowActivity.IntentForResult next = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(ActionsActivity.class.getName(), next.intent.getComponent().getClassName());
        assertNull(shadowOf(select).getNextStartedActivityForResult());
        // After a scan the spinners are set to the scanned product's zone, phase, type, block and
        // name.
        assertEquals("Málaga", shown(select, R.id.spinnerZones));
        assertEquals("Mirador del Puerto", shown(select, R.id.spinnerPhases));
        assertEquals("vivienda", shown(select, R.id.spinnerProductTypes));
        assertEquals("Bloque 1", shown(select, R.id.spinnerBlocks));
        assertEquals("Ático 1", shown(select, R.id.spinnerProducts));

        ActionsActivity actions = Robolectric.buildActivity(ActionsActivity.class, next.intent).setup().get();
        assertEquals("Ático 1", text(actions, R.id.productName));
        assertEquals("vivienda", text(actions, R.id.productType));
        assertEquals(Arrays.asList("INCIDENCIAS"), pendingButtons(actions));
    }

    @Test
    public void qrScanOfflineWhenItsPhaseIsNotStoredStillOpensTheActions() throws Exception {
        SelectProductActivity select = openFromMenu();
        // The online scan stores data for that product; going back returns the chooser to a state
        // where it can scan again.
        Intent online = scan(select, "MP-1-AT");
        backFromActions(online);
        // The delete must succeed, so the file exists after the online scan; without it the
        // offline scan below has no stored phase data to read.
        assertTrue(new File(app.getFilesDir(), "JSON/tmproperties-_QMARK_-faseid-_EQUAL_-301").delete());

        setOffline();
        Intent toActions = scan(select, "MP-1-AT");
        // Even with the error message shown, the scanned product still opens, and the Intent
        // carries localDataAge because the data is stored.
        assertEquals(app.getString(R.string.error_reading_products), text(select, R.id.off_line));
        assertEquals("Ático 1", ((Product) toActions.getSerializableExtra("product")).getName());
        assertTrue(toActions.hasExtra("localDataAge"));
    }

    /** Taps the QR button, plays the scanner answering with that text and returns the actions Intent started. */
    private static Intent scan(SelectProductActivity select, String text) throws Exception {
        select.findViewById(R.id.qr_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(select).getNextStartedActivityForResult();
        shadowOf(select).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        StandIn.waitFor(() -> select.countProgress == 0);
        return shadowOf(select).getNextStartedActivityForResult().intent;
    }

    @Test
    public void cancelledOrUnknownScanOpensNothing() throws Exception {
        SelectProductActivity select = openFromMenu();
        // The text QR button also starts a scan for a result; a cancelled scan shows the "Escaneo
        // incorrecto" toast.
        select.findViewById(R.id.qr_text_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(select).getNextStartedActivityForResult();
        shadowOf(select).receiveResult(scan.intent, Activity.RESULT_CANCELED, new Intent());
        StandIn.waitFor(() -> select.countProgress == 0);
        assertEquals("Escaneo incorrecto", ShadowToast.getTextOfLatestToast());

        select.findViewById(R.id.qr_button).performClick();
        scan = shadowOf(select).getNextStartedActivityForResult();
        // A code matching no product shows the empty_product toast and starts no actions screen.
        shadowOf(select).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NO-SUCH-HOME"));
        StandIn.waitFor(() -> select.countProgress == 0);
        assertEquals(app.getString(R.string.empty_product), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivityForResult());
    }

    @Test
    public void offlineUsesStoredDataAndRefusesAProductNeverOpened() throws Exception {
        // online: the first product shown is opened, which stores its lists and its actions
        SelectProductActivity online = openFromMenu();
        // With no earlier choice, "Portal A - 1º" is the product shown first; opening it online is
        // what stores its lists and actions.
        assertEquals("Portal A - 1º", shown(online, R.id.spinnerProducts));
        assertNotNull(tapOk(online));

        setOffline();
        // Opened directly rather than from the menu, so it loads with no network and falls back to
        // the stored lists.
        SelectProductActivity select = open(new Intent(app, SelectProductActivity.class));
        assertTrue(text(select, R.id.off_line).startsWith("OFF-LINE, trabajando con datos almacenados hace "));
        assertEquals(View.VISIBLE, select.findViewById(R.id.lyMessages).getVisibility());
        Intent toActions = tapOk(select);
        assertEquals("Portal A - 1º", ((Product) toActions.getSerializableExtra("product")).getName());
        assertTrue(toActions.hasExtra("localDataAge"));
        ActionsActivity actions = Robolectric.buildActivity(ActionsActivity.class, toActions).setup().get();
        assertTrue(text(actions, R.id.off_line).startsWith("OFF-LINE, trabajando con datos almacenados hace "));
        assertEquals(View.VISIBLE, actions.findViewById(R.id.off_line).getVisibility());
        // Going back makes the chooser usable again before the next choice.
        backFromActions(toActions);

        // "Portal A - Bajo" is offered from the stored lists but was never opened, so it has no
        // stored actions; OK starts nothing and shows the empty_product toast.
        choose(select, R.id.spinnerProducts, "Portal A - Bajo");
        assertNull(tapOk(select));
        assertEquals(app.getString(R.string.empty_product), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lastChoiceIsPreselectedNextTime() throws Exception {
        SelectProductActivity select = openFromMenu();
        // none of these is the entry a spinner shows first
        chooseProduct(select, "Madrid", "Residencial Los Olivos - Fase 2", "Plaza de garaje", "Bloque 12", "Plaza 121");
        // The choice is stored when OK is tapped; opening the chooser from the menu again
        // preselects each spinner from it.
        tapOk(select);
        SelectProductActivity again = openFromMenu();
        assertEquals("Madrid", shown(again, R.id.spinnerZones));
        assertEquals("Residencial Los Olivos - Fase 2", shown(again, R.id.spinnerPhases));
        assertEquals("Plaza de garaje", shown(again, R.id.spinnerProductTypes));
        assertEquals("Bloque 12", shown(again, R.id.spinnerBlocks));
        assertEquals("Plaza 121", shown(again, R.id.spinnerProducts));

        // a product of a type without blocks comes back too, and opens again
        chooseProduct(again, "Madrid", "Residencial Los Olivos - Fase 1", "Zona Común Fase", null, "Piscina");
        tapOk(again);
        SelectProductActivity third = openFromMenu();
        assertEquals("Zona Común Fase", shown(third, R.id.spinnerProductTypes));
        // For a type without blocks the block row is hidden, and the product is restored without a
        // block.
        assertEquals(View.GONE, third.findViewById(R.id.layoutBlocks).getVisibility());
        assertEquals("Piscina", shown(third, R.id.spinnerProducts));
        Intent toActions = tapOk(third);
        assertEquals("Piscina", ((Product) toActions.getSerializableExtra("product")).getName());

        // a stored zone that is no longer offered gives the first entries
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lastChosenProductZone", "Sevilla").commit();
        SelectProductActivity fallback = openFromMenu();
        assertEquals("Todas las zonas", shown(fallback, R.id.spinnerZones));
        assertEquals("Jardines del Turia", shown(fallback, R.id.spinnerPhases));
        assertEquals("Portal A - 1º", shown(fallback, R.id.spinnerProducts));
    }

    @Test
    public void typeAndBlockListsComeFromThePhaseProducts() throws Exception {
        SelectProductActivity select = openFromMenu();
        // The zone list starts with the entry for all zones, followed by the zones of the
        // products.
        assertEquals(Arrays.asList("Todas las zonas", "Madrid", "Málaga", "Valencia"), offered(select, R.id.spinnerZones));
        choose(select, R.id.spinnerZones, "Madrid");
        choose(select, R.id.spinnerPhases, "Residencial Los Olivos - Fase 2");
        // each type once, sorted; "vivienda" chosen first
        assertEquals(Arrays.asList("Plaza de garaje", "Zona Común Fase", "vivienda"), offered(select, R.id.spinnerProductTypes));
        assertEquals("vivienda", shown(select, R.id.spinnerProductTypes));
        // For "vivienda" in this phase only Bloque 3 is offered, so blocks depend on the chosen
        // type.
        assertEquals(Arrays.asList("Bloque 3"), offered(select, R.id.spinnerBlocks));

        // the blocks of that type only, in number order; the first block above 0 is chosen
        choose(select, R.id.spinnerProductTypes, "Plaza de garaje");
        // Blocks are ordered by number, which puts -1 first and 12 after 4. Bloque -1 is skipped
        // when choosing because the first block above 0 is preselected.
        assertEquals(Arrays.asList("Bloque -1", "Bloque 4", "Bloque 12"), offered(select, R.id.spinnerBlocks));
        assertEquals("Bloque 4", shown(select, R.id.spinnerBlocks));
        assertEquals(Arrays.asList("Plaza 41"), offered(select, R.id.spinnerProducts));

        // a phase's common zone has no block
        choose(select, R.id.spinnerProductTypes, "Zona Común Fase");
        // "Zona Común Fase" hides the block spinner, and its products are listed without one.
        assertEquals(View.GONE, select.findViewById(R.id.layoutBlocks).getVisibility());
        assertEquals(Arrays.asList("Jardines"), offered(select, R.id.spinnerProducts));
    }

    @Test
    public void pendingActionButtonsOpenTheirScreens() throws Exception {
        // With no earlier choice, OK opens "Portal A - 1º", whose product shows all seven actions
        // as pending.
        Intent toActions = tapOk(openFromMenu());
        ActionsActivity actions = Robolectric.buildActivity(ActionsActivity.class, toActions).setup().get();
        assertEquals(Arrays.asList("CHECKLIST OBRA", "CHECKLIST SAC", "AUDITORÍA DE EQUIPAMIENTOS Y SUMINISTROS",
                "INCIDENCIAS", "PERSONALIZACIONES Y REFORMAS", "LIMPIEZAS", "Auditoría checklist SAC - recepción"),
                pendingButtons(actions));

        // Each pair maps a button label to the checklistType it must send. All three checklists
        // start ChecklistActivity with request code 1.
        String[][] checklists = {{"CHECKLIST OBRA", "OBRA"}, {"CHECKLIST SAC", "SAC"},
                {"AUDITORÍA DE EQUIPAMIENTOS Y SUMINISTROS", "ENTREGA"}};
        for (String[] checklist : checklists) {
            Intent sent = tap(actions, checklist[0], ChecklistActivity.class, 1);
            assertEquals(checklist[1], sent.getStringExtra("checklistType"));
        }
        Intent incidences = tap(actions, "INCIDENCIAS", IncidencesActivity.class, 2);
        assertEquals("Portal A - 1º", ((Product) incidences.getSerializableExtra("product")).getName());
        Intent customizing = tap(actions, "PERSONALIZACIONES Y REFORMAS", CustomizingActivity.class, 3);
        assertEquals("JT-A-1", ((Product) customizing.getSerializableExtra("product")).getId());
        tap(actions, "LIMPIEZAS", CleaningActivity.class, 4);
        Intent reception = tap(actions, "Auditoría checklist SAC - recepción", ReceptionActivity.class, 5);
        @SuppressWarnings("unchecked")
        List<Product> inBlock = (List<Product>) reception.getSerializableExtra("productsInBlock");
        // For this product productsInBlock holds the two products of Portal A, in the order they
        // are listed.
        assertEquals(Arrays.asList("Portal A - Bajo", "Portal A - 1º"), names(inBlock));
    }

    /** Taps a pending-action button and checks the screen it starts and the product extras all of them read. */
    private static Intent tap(ActionsActivity actions, String label, Class<?> screen, int requestCode) {
        // Each tap starts its screen for a result with its own request code (1 to 5) and the same
        // three product extras.
        pendingButton(actions, label).performClick();
        ShadowActivity.IntentForResult started = shadowOf(actions).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        assertEquals("Portal A - 1º", started.intent.getStringExtra("productName"));
        assertEquals("JT-A-1", started.intent.getStringExtra("productId"));
        assertEquals(20102L, started.intent.getLongExtra("numericProductId", 0));
        return started.intent;
    }

    @Test
    public void pendingUploadsAreCountedOnBothScreens() throws Exception {
        // A file whose name starts with "JSON_" in the files directory counts as a pending upload;
        // one file gives the singular message.
        writeUpload("JSON_ACCESS_1");
        SelectProductActivity select = open(new Intent(app, SelectProductActivity.class));
        assertEquals("1 " + app.getString(R.string.one_pending_upload), text(select, R.id.pending_uploads));
        assertEquals(View.VISIBLE, select.findViewById(R.id.lyMessages).getVisibility());

        // The actions screen is built from the chooser's OK Intent and shows the pending count in
        // off_line.
        ActivityController<ActionsActivity> actionsScreen = Robolectric.buildActivity(ActionsActivity.class, tapOk(select)).setup();
        ActionsActivity actions = actionsScreen.get();
        assertEquals("1 " + app.getString(R.string.one_pending_upload), text(actions, R.id.off_line));
        // the count is polled only while the screen is shown
        actionsScreen.pause();
        assertFalse(actions.timerHandler.hasCallbacks(actions.timerRunnable));
        actionsScreen.resume();
        assertTrue(actions.timerHandler.hasCallbacks(actions.timerRunnable));
        writeUpload("JSON_CHECKLIST_2");
        // Moving the main looper on by one second lets the poll run and pick up the second file,
        // giving the plural message.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("2 " + app.getString(R.string.multiple_pending_uploads), text(actions, R.id.off_line));
        // Every "JSON_" file is deleted; the next poll finds none and hides off_line.
        for (File file : app.getFilesDir().listFiles((dir, name) -> name.startsWith("JSON_"))) {
            assertTrue(file.delete());
        }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, actions.findViewById(R.id.off_line).getVisibility());
    }

    private void writeUpload(String name) throws Exception {
        // The content is only "{}"; the tests in this class rely on the file name alone.
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write("{}".getBytes());
        }
    }
}
