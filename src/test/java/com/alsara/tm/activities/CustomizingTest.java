/*
 * Robolectric tests that drive the customizations and reforms screen through the same path a user
 * takes, with StandIn answering the screens' requests. Each test logs in, then builds the actions
 * screen with openActions from data it downloads itself. pressAction and next turn a tap into the
 * Intent it started, and open builds that screen. When a screen finishes, giveBack hands its
 * result to its caller. The tests check the button images per row and role, the rules linking the
 * works, audit and SAC columns, the JSON files queued for upload, and what a later online or
 * offline load shows. The static helpers are shared package-wide, so changing their behaviour
 * affects other test classes.
 */
package com.alsara.tm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.dialogs.NewCommentDialog;
import com.alsara.tm.dialogs.NewPhotoDialog;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.model.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: customizations and reforms of one product, from the actions screen, against the stand-in.
 * The static helpers below (the actions screen, the detail screen's note and photo, the upload queue)
 * serve CleaningTest and ReceptionTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizingTest {

    /**
     * The toast text the screen shows when the logged-in role may not answer a column; tests
     * compare it with ShadowToast's latest toast.
     */
    private static final String NO_RIGHTS = "Su usuario no dispone de permisos para modificar este campo";

    private Application app;

    /**
     * Runs before every test: StandIn is started and reset, the application is fetched, and the
     * permissions the screens use are granted up front.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.resetApp();
        app = RuntimeEnvironment.getApplication();
        // Granting these through the shadow makes the screens' permission checks pass; any request
        // intents they still start are skipped by next().
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * End-to-end flow as the SAC user: answer, add detail, start a new incidence, send, wait for
     * the upload, then reload and read the data back from the service.
     */
    @Test
    public void customizationsAndReformsAreAnsweredDetailedSentAndShownByALaterLoad() throws Exception {
        StandIn.logIn(app, "sac", "sac1234");
        // The screen is opened as the product screen would open it, and pressAction returns the
        // Intent of the customizing screen without starting it.
        ActionsActivity actions = openActions(app);
        Intent toCustomizing = pressAction(actions, "PERSONALIZACIONES Y REFORMAS");
        assertEquals("LO1-B1-1A", toCustomizing.getStringExtra("productId"));
        CustomizingActivity customizing = open(CustomizingActivity.class, toCustomizing);
        ListView list = customizing.findViewById(R.id.customizing_items);
        // The list fills in asynchronously, so the test polls until no load is in progress and the
        // adapter is set before reading rows.
        StandIn.waitFor(() -> customizing.countProgress == 0 && list.getAdapter() != null);
        // three customizations of the stand-in, then its two reforms
        assertEquals(5, list.getAdapter().getCount());
        // Rows 0 to 2 are customizations and rows 3 and 4 are reforms, so the reform-only columns
        // such as tvDependenceId are read on row 3.
        assertEquals("PERSONALIZACIÓN", text(row(list, 0), R.id.itemType));
        assertEquals("Encimera de cocina", text(row(list, 0), R.id.itemName));
        assertEquals("P-014 - Cuarzo blanco 20 mm", text(row(list, 0), R.id.itemSubtitle));
        assertEquals("REFORMA", text(row(list, 3), R.id.itemType));
        assertEquals("Baño principal", text(row(list, 3), R.id.tvDependenceId));
        assertEquals(R.drawable.ok_on, shown(row(list, 0), R.id.ok_button_works));
        assertEquals(R.drawable.plus_on, shown(row(list, 0), R.id.plus_button_works));
        assertEquals(R.drawable.ko_on, shown(row(list, 2), R.id.ko_button_works));
        assertEquals(R.drawable.ko_on, shown(row(list, 2), R.id.ko_button_reforms));
        assertEquals(R.drawable.ok_on, shown(row(list, 3), R.id.ok_button_reforms));
        // Starting counts: one item with works not done, four waiting for audit.
        assertEquals("1 incidencias pendientes de ejecutar\n4 incidencias pendientes de auditar",
                text(customizing.getWindow().getDecorView(), R.id.pending_list));

        // The KO on row 1's works raises the to-execute count from 1 to 2 (checked below). The SAC
        // OK on row 0 leaves the to-audit count at 4.
        row(list, 1).findViewById(R.id.ko_button_works).performClick();
        row(list, 0).findViewById(R.id.ok_button_sac).performClick();
        assertEquals(R.drawable.ko_on, shown(row(list, 1), R.id.ko_button_works));
        assertEquals(R.drawable.ok_on, shown(row(list, 0), R.id.ok_button_sac));
        assertEquals("2 incidencias pendientes de ejecutar\n4 incidencias pendientes de auditar",
                text(customizing.getWindow().getDecorView(), R.id.pending_list));

        // the SAC detail of the second reform: a note and a photo
        row(list, 4).findViewById(R.id.plus_button_sac).performClick();
        // The SAC plus button starts the detail with windowType 2, marked as SAC and editable for
        // this role.
        Intent toDetail = next(customizing);
        assertEquals(2, toDetail.getIntExtra("windowType", -1));
        assertTrue(toDetail.getBooleanExtra("isSac", false));
        assertTrue(toDetail.getBooleanExtra("canEdit", false));
        DetailChecklistActivity detail = open(DetailChecklistActivity.class, toDetail);
        assertEquals("REFORMA", text(detail.getWindow().getDecorView(), R.id.roomName));
        assertEquals("Cocina abierta al salón", text(detail.getWindow().getDecorView(), R.id.itemName));
        addNote(detail, "península sin rematar");
        takePhoto(detail, "encuentro con el salón");
        // OK finishes the detail. Its result only reaches the list through giveBack, and only then
        // does row 4's SAC plus turn on.
        detail.findViewById(R.id.ok_button).performClick();
        giveBack(customizing, toDetail, detail);
        assertEquals(R.drawable.plus_on, shown(row(list, 4), R.id.plus_button_sac));

        // The new-incidence button starts IncidencesActivity with the product, its numeric id
        // 10101 and a flag that makes that screen open a new incidence at once.
        customizing.findViewById(R.id.button_new).performClick();
        Intent toIncidences = shadowOf(customizing).getNextStartedActivity();
        assertEquals(IncidencesActivity.class.getName(), toIncidences.getComponent().getClassName());
        assertTrue(toIncidences.getBooleanExtra("newCustomizingIncidence", false));
        assertEquals(10101L, toIncidences.getLongExtra("numericProductId", 0));
        assertEquals("LO1-B1-1A", ((Product) toIncidences.getSerializableExtra("product")).getId());
        // which opens a new incidence straight away
        IncidencesActivity incidences = open(IncidencesActivity.class, toIncidences);
        // peekNextStartedActivity looks at the started Intent without consuming it, so the poll
        // can repeat until NewIncidenceActivity has been started.
        StandIn.waitFor(() -> {
            Intent top = shadowOf(incidences).peekNextStartedActivity();
            return top.getComponent() != null && top.getComponent().getClassName().equals(NewIncidenceActivity.class.getName());
        });

        // Sending finishes the screen with RESULT_OK. That result is handed back to the actions
        // screen, and then the test waits for the upload queue to empty so the reload sees server
        // data.
        sendConfirmed(customizing);
        assertEquals(Activity.RESULT_OK, shadowOf(customizing).getResultCode());
        giveBack(actions, toCustomizing, customizing);
        waitForUploads(app);

        // a later load shows what was sent
        CustomizingActivity again = open(CustomizingActivity.class,
                pressAction(openActions(app), "PERSONALIZACIONES Y REFORMAS"));
        ListView shownAgain = again.findViewById(R.id.customizing_items);
        StandIn.waitFor(() -> again.countProgress == 0 && shownAgain.getAdapter() != null);
        // off_line hidden means the reload came from the network, not from saved answers.
        assertEquals(View.GONE, again.findViewById(R.id.off_line).getVisibility());
        assertEquals(R.drawable.ok_on, shown(row(shownAgain, 0), R.id.ok_button_sac));
        assertEquals(R.drawable.ko_on, shown(row(shownAgain, 1), R.id.ko_button_works));
        assertEquals(R.drawable.plus_on, shown(row(shownAgain, 4), R.id.plus_button_sac));
        // Reads the reforms straight from the service. Index 1 is the second reform, the one shown
        // in row 4 that got the note and photo.
        JSONObject reform = new JSONArray(new ServiceHandler(app).downloadUrl("tmReformas?itemid=LO1-B1-1A")).getJSONObject(1);
        assertTrue(reform.getString("observacionesSAC").contains("península sin rematar"));
        // The first id in idFicheros3 names the uploaded photo; tmfile returns its record, whose
        // fileDescription must match what was typed in the photo dialog.
        String photo = new ServiceHandler(app).downloadUrl("tmfile?fileid=" + reform.getJSONArray("idFicheros3").getLong(0));
        assertEquals("encuentro con el salón", new JSONObject(photo).getString("fileDescription"));
    }

    /** Opens the customizations and reforms of the first home of block 1 as the logged-in user. */
    private CustomizingActivity openCustomizing() throws InterruptedException {
        CustomizingActivity customizing = open(CustomizingActivity.class,
                pressAction(openActions(app), "PERSONALIZACIONES Y REFORMAS"));
        ListView list = customizing.findViewById(R.id.customizing_items);
        StandIn.waitFor(() -> customizing.countProgress == 0 && list.getAdapter() != null);
        return customizing;
    }

    /**
     * Each role may only press its own columns. The same rights decide the canEdit flag of the
     * detail each plus button opens.
     */
    @Test
    public void eachUserAnswersTheColumnsOfTheirRole() throws Exception {
        // works (SCLEquipamientoReformas 1, role OBRA): works and reforms audit, not SAC
        StandIn.logIn(app, "obra", "obra1234");
        CustomizingActivity customizing = openCustomizing();
        ListView list = customizing.findViewById(R.id.customizing_items);
        row(list, 2).findViewById(R.id.ok_button_works).performClick();
        assertEquals(R.drawable.ok_on, shown(row(list, 2), R.id.ok_button_works));
        row(list, 2).findViewById(R.id.ok_button_reforms).performClick();
        assertEquals(R.drawable.ok_on, shown(row(list, 2), R.id.ok_button_reforms));
        // The OBRA user presses SAC: the toast appears and the button stays ok_off.
        row(list, 2).findViewById(R.id.ok_button_sac).performClick();
        assertEquals(NO_RIGHTS, ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ok_off, shown(row(list, 2), R.id.ok_button_sac));
        // The reforms plus opens an editable detail for OBRA. The SAC plus (next line) opens a
        // read-only one.
        row(list, 2).findViewById(R.id.plus_button_reforms).performClick();
        assertTrue(next(customizing).getBooleanExtra("canEdit", false));
        row(list, 2).findViewById(R.id.plus_button_sac).performClick();
        assertFalse(next(customizing).getBooleanExtra("canEdit", true));

        // SAC (role SAC, SCLEquipamientoReformas 0): works and SAC, not the reforms audit
        StandIn.logIn(app, "sac", "sac1234");
        customizing = openCustomizing();
        list = customizing.findViewById(R.id.customizing_items);
        row(list, 1).findViewById(R.id.ko_button_works).performClick();
        assertEquals(R.drawable.ko_on, shown(row(list, 1), R.id.ko_button_works));
        row(list, 1).findViewById(R.id.ok_button_sac).performClick();
        assertEquals(R.drawable.ok_on, shown(row(list, 1), R.id.ok_button_sac));
        // Clears the NO_RIGHTS toast left by the OBRA half, so the assertion below can only pass
        // on a new toast.
        ShadowToast.reset();
        row(list, 1).findViewById(R.id.ko_button_reforms).performClick();
        assertEquals(NO_RIGHTS, ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ko_off, shown(row(list, 1), R.id.ko_button_reforms));
        row(list, 1).findViewById(R.id.plus_button_reforms).performClick();
        assertFalse(next(customizing).getBooleanExtra("canEdit", true));
        row(list, 1).findViewById(R.id.plus_button_sac).performClick();
        assertTrue(next(customizing).getBooleanExtra("canEdit", false));
    }

    /**
     * Rules linking the columns: a KO in the reforms audit or in SAC resets works to KO; setting
     * works back to done clears the SAC KO; pressing works OK while done, or on a blank answer,
     * gives works KO.
     */
    @Test
    public void aKoInAuditOrSacUndoesTheWorksAndDoneWorksClearSac() throws Exception {
        StandIn.logIn(app, "obra", "obra1234");
        ListView list = openCustomizing().findViewById(R.id.customizing_items);
        // the first reform: works done, audit OK; an audit KO sends the works back
        row(list, 3).findViewById(R.id.ko_button_reforms).performClick();
        assertEquals(R.drawable.ko_on, shown(row(list, 3), R.id.ko_button_reforms));
        assertEquals(R.drawable.ko_on, shown(row(list, 3), R.id.ko_button_works));
        // pressing the audit KO again clears it; the works stay undone
        row(list, 3).findViewById(R.id.ko_button_reforms).performClick();
        assertEquals(R.drawable.ko_off, shown(row(list, 3), R.id.ko_button_reforms));
        assertEquals(R.drawable.ko_on, shown(row(list, 3), R.id.ko_button_works));

        StandIn.logIn(app, "sac", "sac1234");
        list = openCustomizing().findViewById(R.id.customizing_items);
        // the first customization: works done; a SAC KO sends them back, and done works clear SAC
        row(list, 0).findViewById(R.id.ko_button_sac).performClick();
        assertEquals(R.drawable.ko_on, shown(row(list, 0), R.id.ko_button_sac));
        assertEquals(R.drawable.ko_on, shown(row(list, 0), R.id.ko_button_works));
        // With works at KO after the SAC KO, pressing works KO again leaves works at ok_on and
        // clears the SAC KO.
        row(list, 0).findViewById(R.id.ko_button_works).performClick();
        assertEquals(R.drawable.ok_on, shown(row(list, 0), R.id.ok_button_works));
        assertEquals(R.drawable.ko_off, shown(row(list, 0), R.id.ko_button_sac));
        // done works pressed again are undone; a blank works answer becomes undone too
        row(list, 0).findViewById(R.id.ok_button_works).performClick();
        assertEquals(R.drawable.ko_on, shown(row(list, 0), R.id.ko_button_works));
        row(list, 1).findViewById(R.id.ok_button_works).performClick();
        assertEquals(R.drawable.ko_on, shown(row(list, 1), R.id.ko_button_works));
    }

    /**
     * Send writes one JSON file per changed item and per new photo into the app's files, and the
     * screen shows those answers while offline.
     */
    @Test
    public void sendWritesTheChangedItemsAndTheirPhotosForUpload() throws Exception {
        StandIn.logIn(app, "sac", "sac1234");
        CustomizingActivity customizing = openCustomizing();
        ListView list = customizing.findViewById(R.id.customizing_items);
        // Row 2 is a customization and row 3 a reform. Row 3's works were done, so this press
        // turns them to KO (checked offline below).
        row(list, 2).findViewById(R.id.ok_button_sac).performClick();
        row(list, 3).findViewById(R.id.ok_button_works).performClick();
        row(list, 2).findViewById(R.id.plus_button_works).performClick();
        Intent toDetail = next(customizing);
        DetailChecklistActivity detail = open(DetailChecklistActivity.class, toDetail);
        takePhoto(detail, "enchufe del dormitorio");
        detail.findViewById(R.id.ok_button).performClick();
        giveBack(customizing, toDetail, detail);

        sendConfirmed(customizing);

        // one file per changed item, and one per new photo; nothing for the untouched items
        List<JSONObject> customizations = queued("JSON_CUSTOMIZING_");
        assertEquals(1, customizations.size());
        JSONObject customization = customizations.get(0);
        assertEquals(8103, customization.getLong("recid"));
        assertEquals(2, customization.getInt("TMVPersonalizacionVoBoSACEnum"));
        assertEquals(1, customization.getInt("TMVPersonalizacionVoBoRefEquEnum"));
        // The reform file carries the same literal in fechaEjecucion.
        assertEquals("/Date(-2208992400000)/", customization.getString("voBoObra"));
        assertTrue(customization.has("voBoRefEqu"));
        assertEquals("sac", customization.getString("username"));
        // Only reform 8201 (row 3) changed.
        List<JSONObject> reforms = queued("JSON_REFORM_");
        assertEquals(1, reforms.size());
        assertEquals(8201, reforms.get(0).getLong("recid"));
        assertEquals("/Date(-2208992400000)/", reforms.get(0).getString("fechaEjecucion"));
        assertEquals(2, reforms.get(0).getInt("TMVReformasFechaEjecutadoReformasEnum"));
        // The photo file links the photo to its item through recid 8103. It also carries the typed
        // description and the encoded image, which must be non-empty.
        List<JSONObject> photos = queued("JSON_CUST_IMAGE_");
        assertEquals(1, photos.size());
        assertEquals(4, photos.get(0).getInt("personalizacionReforma"));
        assertEquals(8103, photos.get(0).getLong("recid"));
        assertEquals("enchufe del dormitorio", photos.get(0).getString("imageDescription"));
        assertFalse(photos.get(0).getString("base64").isEmpty());

        // offline, the screen shows the saved answers until they are sent
        ActionsActivity actions = openActions(app);
        // The network is cut only after openActions, which needs the service, has already built
        // the actions screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CustomizingActivity offline = open(CustomizingActivity.class, pressAction(actions, "PERSONALIZACIONES Y REFORMAS"));
        ListView shownOffline = offline.findViewById(R.id.customizing_items);
        StandIn.waitFor(() -> offline.countProgress == 0 && shownOffline.getAdapter() != null);
        // Offline, the off_line banner shows and the rows come from the saved answers: row 2 SAC
        // OK, row 3 works KO.
        assertTrue(text(offline.getWindow().getDecorView(), R.id.off_line).startsWith("OFF-LINE"));
        assertEquals(R.drawable.ok_on, shown(row(shownOffline, 2), R.id.ok_button_sac));
        assertEquals(R.drawable.ko_on, shown(row(shownOffline, 3), R.id.ko_button_works));
    }

    /** The upload files of one kind that the screens left in the app's files. */
    static List<JSONObject> queued(String prefix) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (File f : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) {
            if (f.getName().startsWith(prefix)) {
                out.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
            }
        }
        return out;
    }

    /**
     * Casts to TextView, which also covers Button and EditText since they extend it.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Opens the actions screen of the first home of block 1 (LO1-B1-1A, phase 101) as the product
     * screen leaves it: the product read from tmproperties with its actions from tmSeleccionTrabajo,
     * and every product of its block.
     */
    static ActionsActivity openActions(Context context) {
        // Repeats the product screen's steps. It downloads phase 101, takes the first "vivienda"
        // of block 1, and posts the user's name, password and the home's orc id to
        // tmSeleccionTrabajo. Then it reads the returned status into the product.
        ServiceHandler sh = new ServiceHandler(context);
        JsonHandler jh = new JsonHandler(context);
        LoginHandler lh = new LoginHandler(context);
        String phase = sh.downloadUrl("tmproperties?faseid=101");
        // get(0) must be LO1-B1-1A; the tests' row positions and record ids assume that home.
        Product home = jh.getAllProducts(phase, "vivienda", "1").get(0);
        assertEquals("LO1-B1-1A", home.getId());
        String status = sh.uploadToServer(jh.createProductSelectedJson(lh.getUserName(), lh.getUserPassword(),
                home.getOrcId()), "tmSeleccionTrabajo", "", 0);
        Product product = jh.readProductsStatus(home, status);
        product.setProductType("vivienda");
        product.setProductBlock("1");
        Intent intent = new Intent(context, ActionsActivity.class);
        intent.putExtra("product", product);
        // A null type filter yields every product of block 1, whatever its type.
        intent.putExtra("productsInBlock", jh.getAllProducts(phase, null, "1"));
        intent.putExtra("type", "vivienda");
        // setup() runs create, start and resume, so the screen is shown and its lists can be laid
        // out.
        return Robolectric.buildActivity(ActionsActivity.class, intent).setup().get();
    }

    /** Taps the pending action with that label and returns the Intent of the screen it starts. */
    static Intent pressAction(ActionsActivity actions, String label) {
        // Rows are reached through row(), which lays out the list first so every row view exists.
        // If no pending action carries the label, an AssertionError names it.
        ListView pending = actions.findViewById(R.id.pending_actions_list);
        for (int i = 0; i < pending.getAdapter().getCount(); i++) {
            Button button = row(pending, i).findViewById(R.id.action_button);
            if (button.getText().toString().equals(label)) {
                button.performClick();
                return next(actions);
            }
        }
        throw new AssertionError("no action " + label);
    }

    /** The next screen an activity started for a result (its runtime permission requests left aside). */
    static Intent next(Activity activity) {
        // Each call consumes one recorded start. Runtime permission requests are also recorded as
        // started for result, so they are dropped until a real screen Intent comes up.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** Builds and shows the screen an Intent names, as the system would. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Failing here shows a tap started a different screen than the test expected, before
        // building anything.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the result a finished screen set back to the screen that started it. */
    static void giveBack(Activity caller, Intent started, Activity finished) {
        // The finished screen must be finishing. receiveResult then delivers its result code and
        // data to the caller's onActivityResult for the Intent that started it.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Taps send, confirms the question and waits for the screen to finish. */
    static void sendConfirmed(Activity screen) throws InterruptedException {
        // The positive button of the latest AlertDialog is the confirmation. The screen is polled
        // until it finishes, since finishing can follow the click later.
        screen.findViewById(R.id.sendButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(screen::isFinishing);
    }

    /** Writes a note through the comment dialog of a detail screen. */
    static void addNote(DetailChecklistActivity detail, String text) {
        // The comment button starts NewCommentDialog for a result. Once the text is set and OK
        // pressed, giveBack passes the note to the detail.
        detail.findViewById(R.id.comment_button).performClick();
        Intent started = next(detail);
        NewCommentDialog dialog = open(NewCommentDialog.class, started);
        ((EditText) dialog.findViewById(R.id.description)).setText(text);
        dialog.findViewById(R.id.ok_button).performClick();
        giveBack(detail, started, dialog);
    }

    /** Takes a photo with the camera app (played here: it writes a JPEG where asked) and describes it. */
    static void takePhoto(DetailChecklistActivity detail, String description) throws Exception {
        // Registers an activity with an ACTION_IMAGE_CAPTURE filter, so the detail's capture
        // Intent resolves to a handler. CATEGORY_DEFAULT is needed for implicit intents to match.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(camera, filter);
        detail.findViewById(R.id.plus_button).performClick();
        Intent capture = next(detail);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The detail names the output through EXTRA_OUTPUT. The test writes a 64×48 JPEG into the
        // pictures directory under that Uri's last segment, where the camera would have saved it.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        try (OutputStream out = new FileOutputStream(new File(detail.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                output.getLastPathSegment()))) {
            ImageIO.write(image, "jpg", out);
        }
        // The result carries no data, since the photo is already in the output file.
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, null);
        // After the capture result the detail starts NewPhotoDialog, whose description is typed
        // and returned like a note.
        Intent describe = next(detail);
        NewPhotoDialog dialog = open(NewPhotoDialog.class, describe);
        ((EditText) dialog.findViewById(R.id.description)).setText(description);
        dialog.findViewById(R.id.ok_button).performClick();
        giveBack(detail, describe, dialog);
    }

    /** Waits until the upload queue is empty (every file taken by the stand-in). */
    static void waitForUploads(Context context) throws InterruptedException {
        // Polls until the upload handler reports no pending uploads.
        StandIn.waitFor(() -> UploadHandler.getInstance(context, null).checkPendingUploads().isEmpty());
    }

    /** The resource a button shows (e.g. R.drawable.ok_on). */
    static int shown(View row, int button) {
        // The drawable's shadow records the resource it was created from, so tests can compare
        // with R.drawable ids.
        return shadowOf(((ImageButton) row.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /** The shown row of a list (laid out first, as the screen would be). */
    static View row(ListView list, int position) {
        // Lays out 1080×20000 px so every row of these short lists is attached as a child.
        // getChildAt indexes from the first visible position, which stays 0 here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
