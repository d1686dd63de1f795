package com.alsara.tm.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.dialogs.NewCommentDialog;
import com.alsara.tm.dialogs.NewPhotoDialog;
import com.alsara.tm.model.Action;
import com.alsara.tm.model.Product;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the checklist screens as a user does, for ChecklistTest and DetailChecklistTest: the
 * actions screen of the seed product LO1-B1-1A, its checklist, an item's detail and the dialogs
 * the detail opens. The camera is played by writing a JPEG to the file the capture Intent names.
 */
final class ChecklistScreens {

    static final String PRODUCT_ID = "LO1-B1-1A";
    static final String PRODUCT_NAME = "Bloque 1 - 1ºA";

    private ChecklistScreens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The actions screen of a seed product (LO1-B1-1A or LO1-B1-1B) as SelectProductActivity opens it,
     * with the checklist buttons.
     */
    static ActionsActivity openActions(Application app, String productId) {
        ArrayList<Action> pending = new ArrayList<>();
        for (String name : new String[]{"CHECKLIST OBRA", "CHECKLIST SAC", "AUDITORÍA DE EQUIPAMIENTOS Y SUMINISTROS"}) {
            pending.add(new Action(name, new Date()));
        }
        boolean first = productId.equals(PRODUCT_ID);
        Product product = new Product(productId, first ? 10101L : 10102L, 1, 0, new Date(),
                first ? PRODUCT_NAME : "Bloque 1 - 1ºB", pending, new ArrayList<>());
        Intent intent = new Intent(app, ActionsActivity.class);
        intent.putExtra("product", product);
        intent.putExtra("type", "vivienda");
        return Robolectric.buildActivity(ActionsActivity.class, intent).setup().get();
    }

    /** Taps the actions screen's button with that label and opens the checklist it starts, loaded. */
    static ChecklistActivity openChecklist(ActionsActivity actions, String label) throws InterruptedException {
        ListView pending = actions.findViewById(R.id.pending_actions_list);
        View button = null;
        for (int i = 0; i < pending.getChildCount(); i++) {
            TextView b = pending.getChildAt(i).findViewById(R.id.action_button);
            if (b.getText().toString().equals(label)) {
                button = b;
            }
        }
        assertNotNull(label, button);
        button.performClick();
        ShadowActivity.IntentForResult started = shadowOf(actions).getNextStartedActivityForResult();
        return openChecklist(started.intent);
    }

    static ChecklistActivity openChecklist(Intent intent) throws InterruptedException {
        ChecklistActivity checklist = Robolectric.buildActivity(ChecklistActivity.class, intent).setup().get();
        StandIn.waitFor(() -> checklist.countProgress == 0);
        idle();
        return checklist;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the spinner entry (room or chapter) with that text. */
    static void select(ChecklistActivity checklist, String entry) {
        Spinner spinner = checklist.findViewById(R.id.spinnerRoomsOrChapters);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(entry)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no spinner entry " + entry);
    }

    static ArrayList<String> spinnerEntries(ChecklistActivity checklist) {
        Spinner spinner = checklist.findViewById(R.id.spinnerRoomsOrChapters);
        ArrayList<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            entries.add((String) spinner.getItemAtPosition(i));
        }
        return entries;
    }

    /** The shown rows of the list: headers and, under expanded headers, items. */
    static ArrayList<View> rows(ChecklistActivity checklist) {
        RecyclerView list = checklist.findViewById(R.id.checklist_items);
        ArrayList<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static boolean isHeader(View row) {
        return row.findViewById(R.id.childs_selection_stats) != null;
    }

    static String name(View row) {
        return ((TextView) row.findViewById(R.id.itemName)).getText().toString();
    }

    /** The names of the shown rows, items marked with a leading "- ". */
    static ArrayList<String> names(ChecklistActivity checklist) {
        ArrayList<String> names = new ArrayList<>();
        for (View row : rows(checklist)) {
            names.add((isHeader(row) ? "" : "- ") + name(row));
        }
        return names;
    }

    static View row(ChecklistActivity checklist, String name) {
        for (View row : rows(checklist)) {
            if (name(row).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + names(checklist));
    }

    /** Taps a row's view (a header's name expands it; an item's buttons answer it). */
    static void tap(ChecklistActivity checklist, String name, int viewId) {
        row(checklist, name).findViewById(viewId).performClick();
        idle();
    }

    /** Opens every collapsed header (one with no items under it) by tapping its name. */
    static void expandAll(ChecklistActivity checklist) {
        boolean again = true;
        while (again) {
            again = false;
            ArrayList<View> rows = rows(checklist);
            for (int i = 0; i < rows.size(); i++) {
                if (isHeader(rows.get(i)) && (i + 1 == rows.size() || isHeader(rows.get(i + 1)))) {
                    tap(checklist, name(rows.get(i)), R.id.itemName);
                    again = true;
                    break;
                }
            }
        }
    }

    /** The drawable resource an image button of a row shows (ok_on, ko_off, ...). */
    static String image(ChecklistActivity checklist, String name, int viewId) {
        ImageButton button = row(checklist, name).findViewById(viewId);
        int id = shadowOf(button.getDrawable()).getCreatedFromResId();
        return checklist.getResources().getResourceEntryName(id);
    }

    /** Taps an item's plus button and opens the item detail it starts. */
    static DetailChecklistActivity openDetail(ChecklistActivity checklist, String name) throws InterruptedException {
        tap(checklist, name, R.id.plus_button);
        return openDetail(shadowOf(checklist).getNextStartedActivityForResult().intent);
    }

    static DetailChecklistActivity openDetail(Intent intent) throws InterruptedException {
        DetailChecklistActivity detail = Robolectric.buildActivity(DetailChecklistActivity.class, intent).setup().get();
        // the permission request the screen makes on start
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(detail).getNextStartedActivityForResult().intent.getAction());
        StandIn.waitFor(() -> detail.countProgress == 0);
        idle();
        return detail;
    }

    /** Returns the result an activity finished with to the activity that started it for result. */
    static void returnResult(Activity caller, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        assertEquals(true, finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** The latest AlertDialog shown, as "title | message". */
    static String latestAlert() {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return title.getText() + " | " + message.getText();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest AlertDialog shown. */
    static void answerAlert(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Taps the comment button, types the text in NewCommentDialog and accepts it. */
    static void addComment(DetailChecklistActivity detail, String comment) {
        detail.findViewById(R.id.comment_button).performClick();
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(NewCommentDialog.class.getName(), started.getComponent().getClassName());
        NewCommentDialog dialog = Robolectric.buildActivity(NewCommentDialog.class, started).setup().get();
        ((EditText) dialog.findViewById(R.id.description)).setText(comment);
        dialog.findViewById(R.id.ok_button).performClick();
        returnResult(detail, dialog);
    }

    /** Makes a camera app known to the package manager, so the screen finds one for the capture Intent. */
    static void installCamera(Application app) {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /**
     * Taps the add-photo button, plays the camera (a JPEG written to the file behind the EXTRA_OUTPUT
     * Uri), and gives the description in NewPhotoDialog, tapping "draw" there when draw is set.
     * Returns the photo's file.
     */
    static File takePhoto(DetailChecklistActivity detail, String description, boolean draw) throws Exception {
        // the photo's file is named after the second it is taken in: take each in a second of its own
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
        detail.findViewById(R.id.plus_button).performClick();
        Intent capture = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.alsara.tm.fileprovider", output.getAuthority());
        File photo = new File(detail.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        writeJpeg(photo);
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, null);

        Intent describe = shadowOf(detail).getNextStartedActivityForResult().intent;
        NewPhotoDialog dialog = Robolectric.buildActivity(NewPhotoDialog.class, describe).setup().get();
        ((EditText) dialog.findViewById(R.id.description)).setText(description);
        dialog.findViewById(draw ? R.id.draw_button : R.id.ok_button).performClick();
        returnResult(detail, dialog);
        return photo;
    }

    /** Writes a white 40x30 JPEG, as a camera would write its photo. */
    static void writeJpeg(File file) throws java.io.IOException {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, Color.WHITE.getRGB());
            }
        }
        ImageIO.write(image, "jpg", file);
    }

    /** Taps a document of the detail's strip (the strip reports taps through its touch listener). */
    static void tapDocument(DetailChecklistActivity detail, int position) {
        RecyclerView strip = detail.findViewById(R.id.imageListView);
        View child = strip.getLayoutManager().findViewByPosition(position);
        assertNotNull("no document at " + position, child);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        // a tap of its own, not the second of a double tap
        SystemClock.sleep(ViewConfiguration.getDoubleTapTimeout() + 100);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        strip.dispatchTouchEvent(down);
        strip.dispatchTouchEvent(up);
        idle();
    }

    /** The comment entries the detail lists. */
    static ArrayList<String> comments(DetailChecklistActivity detail) {
        ListView log = detail.findViewById(R.id.textLogList);
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < log.getAdapter().getCount(); i++) {
            View row = log.getAdapter().getView(i, null, log);
            texts.add(((TextView) row.findViewById(R.id.comment_text)).getText().toString());
        }
        return texts;
    }

    static int documentCount(DetailChecklistActivity detail) {
        RecyclerView strip = detail.findViewById(R.id.imageListView);
        return strip.getAdapter().getItemCount();
    }
}
