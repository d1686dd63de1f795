package com.alsara.tm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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

import com.alsara.tm.StandIn;
import com.alsara.tm.R;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.dialogs.NewCommentDialog;
import com.alsara.tm.dialogs.NewPhotoDialog;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.model.Product;

import org.junit.Before;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: customizations and reforms of one product, from the actions screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomizingTest {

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
    }

    @Test
    public void customizationsAndReformsAreAnsweredDetailedSentAndShownByALaterLoad() throws Exception {
        StandIn.logIn(app, "sac", "sac1234");
        ActionsActivity actions = openActions(app, "LO1-B1-1A");
        Intent toCustomizing = pressAction(actions, "PERSONALIZACIONES Y REFORMAS");
        assertEquals("LO1-B1-1A", toCustomizing.getStringExtra("productId"));
        CustomizingActivity customizing = open(CustomizingActivity.class, toCustomizing);
        ListView list = customizing.findViewById(R.id.customizing_items);
        StandIn.waitFor(() -> customizing.countProgress == 0 && list.getAdapter() != null);
        // three customizations of the stand-in, then its two reforms
        assertEquals(5, list.getAdapter().getCount());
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
        assertEquals("1 incidencias pendientes de ejecutar\n4 incidencias pendientes de auditar",
                text(customizing.getWindow().getDecorView(), R.id.pending_list));

        row(list, 1).findViewById(R.id.ko_button_works).performClick();
        row(list, 0).findViewById(R.id.ok_button_sac).performClick();
        assertEquals(R.drawable.ko_on, shown(row(list, 1), R.id.ko_button_works));
        assertEquals(R.drawable.ok_on, shown(row(list, 0), R.id.ok_button_sac));
        assertEquals("2 incidencias pendientes de ejecutar\n4 incidencias pendientes de auditar",
                text(customizing.getWindow().getDecorView(), R.id.pending_list));

        // the SAC detail of the second reform: a note and a photo
        row(list, 4).findViewById(R.id.plus_button_sac).performClick();
        Intent toDetail = next(customizing);
        assertEquals(2, toDetail.getIntExtra("windowType", -1));
        assertTrue(toDetail.getBooleanExtra("isSac", false));
        assertTrue(toDetail.getBooleanExtra("canEdit", false));
        DetailChecklistActivity detail = open(DetailChecklistActivity.class, toDetail);
        assertEquals("REFORMA", text(detail.getWindow().getDecorView(), R.id.roomName));
        assertEquals("Cocina abierta al salón", text(detail.getWindow().getDecorView(), R.id.itemName));
        addNote(detail, "península sin rematar");
        takePhoto(detail, "encuentro con el salón");
        detail.findViewById(R.id.ok_button).performClick();
        giveBack(customizing, toDetail, detail);
        assertEquals(R.drawable.plus_on, shown(row(list, 4), R.id.plus_button_sac));

        customizing.findViewById(R.id.button_new).performClick();
        Intent toIncidences = shadowOf(customizing).getNextStartedActivity();
        assertEquals(IncidencesActivity.class.getName(), toIncidences.getComponent().getClassName());
        assertTrue(toIncidences.getBooleanExtra("newCustomizingIncidence", false));
        assertEquals(10101L, toIncidences.getLongExtra("numericProductId", 0));
        assertEquals("LO1-B1-1A", ((Product) toIncidences.getSerializableExtra("product")).getId());

        customizing.findViewById(R.id.sendButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(customizing::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(customizing).getResultCode());
        giveBack(actions, toCustomizing, customizing);
        waitForUploads(app);

        // a later load shows what was sent
        CustomizingActivity again = open(CustomizingActivity.class,
                pressAction(openActions(app, "LO1-B1-1A"), "PERSONALIZACIONES Y REFORMAS"));
        ListView shownAgain = again.findViewById(R.id.customizing_items);
        StandIn.waitFor(() -> again.countProgress == 0 && shownAgain.getAdapter() != null);
        assertEquals(View.GONE, again.findViewById(R.id.off_line).getVisibility());
        assertEquals(R.drawable.ok_on, shown(row(shownAgain, 0), R.id.ok_button_sac));
        assertEquals(R.drawable.ko_on, shown(row(shownAgain, 1), R.id.ko_button_works));
        assertEquals(R.drawable.plus_on, shown(row(shownAgain, 4), R.id.plus_button_sac));
        JSONObject reform = new JSONArray(new ServiceHandler(app).downloadUrl("tmReformas?itemid=LO1-B1-1A")).getJSONObject(1);
        assertTrue(reform.getString("observacionesSAC").contains("península sin rematar"));
        String photo = new ServiceHandler(app).downloadUrl("tmfile?fileid=" + reform.getJSONArray("idFicheros3").getLong(0));
        assertEquals("encuentro con el salón", new JSONObject(photo).getString("fileDescription"));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Opens the actions screen of a product of phase 101 as the product screen leaves it: the product
     * read from tmproperties with its actions from tmSeleccionTrabajo, and the products of its block.
     */
    static ActionsActivity openActions(Context context, String itemId) {
        ServiceHandler sh = new ServiceHandler(context);
        JsonHandler jh = new JsonHandler(context);
        LoginHandler lh = new LoginHandler(context);
        String phase = sh.downloadUrl("tmproperties?faseid=101");
        Product chosen = null;
        String block = null;
        String type = null;
        for (Product p : jh.getAllProducts(phase, null, null)) {
            if (p.getId().equals(itemId)) {
                chosen = p;
                type = p.getProductType();
            }
        }
        assertNotNull(chosen);
        for (String b : new String[] {"1", "2"}) {
            for (Product p : jh.getAllProducts(phase, null, b)) {
                if (p.getId().equals(itemId)) {
                    block = b;
                }
            }
        }
        String status = sh.uploadToServer(jh.createProductSelectedJson(lh.getUserName(), lh.getUserPassword(),
                chosen.getOrcId()), "tmSeleccionTrabajo", "", 0);
        Product product = jh.readProductsStatus(chosen, status);
        product.setProductType(type);
        product.setProductBlock(block);
        Intent intent = new Intent(context, ActionsActivity.class);
        intent.putExtra("product", product);
        intent.putExtra("productsInBlock", jh.getAllProducts(phase, null, block));
        intent.putExtra("type", type);
        return Robolectric.buildActivity(ActionsActivity.class, intent).setup().get();
    }

    /** Taps the pending action with that label and returns the Intent of the screen it starts. */
    static Intent pressAction(ActionsActivity actions, String label) {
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
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** Builds and shows the screen an Intent names, as the system would. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the result a finished screen set back to the screen that started it. */
    static void giveBack(Activity caller, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Writes a note through the comment dialog of a detail screen. */
    static void addNote(DetailChecklistActivity detail, String text) {
        detail.findViewById(R.id.comment_button).performClick();
        Intent started = next(detail);
        NewCommentDialog dialog = open(NewCommentDialog.class, started);
        ((EditText) dialog.findViewById(R.id.description)).setText(text);
        dialog.findViewById(R.id.ok_button).performClick();
        giveBack(detail, started, dialog);
    }

    /** Takes a photo with the camera app (played here: it writes a JPEG where asked) and describes it. */
    static void takePhoto(DetailChecklistActivity detail, String description) throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(camera, filter);
        detail.findViewById(R.id.plus_button).performClick();
        Intent capture = next(detail);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        try (OutputStream out = new FileOutputStream(new File(detail.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                output.getLastPathSegment()))) {
            ImageIO.write(image, "jpg", out);
        }
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, null);
        Intent describe = next(detail);
        NewPhotoDialog dialog = open(NewPhotoDialog.class, describe);
        ((EditText) dialog.findViewById(R.id.description)).setText(description);
        dialog.findViewById(R.id.ok_button).performClick();
        giveBack(detail, describe, dialog);
    }

    /** Waits until the upload queue is empty (every file taken by the stand-in). */
    static void waitForUploads(Context context) throws InterruptedException {
        StandIn.waitFor(() -> UploadHandler.getInstance(context, null).checkPendingUploads().isEmpty());
    }

    /** The resource a button shows (e.g. R.drawable.ok_on). */
    static int shown(View row, int button) {
        return shadowOf(((ImageButton) row.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /** The shown row of a list (laid out first, as the screen would be). */
    static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
