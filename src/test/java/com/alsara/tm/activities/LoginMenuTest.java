/*
 * Robolectric tests that drive LoginActivity and MenuActivity through their views and check the
 * results through started Intents, toasts, dialogs, default shared preferences and files in the
 * app's files directory. StandIn.start runs once for the class and StandIn.resetApp before every
 * test, and each test starts with storage and internet permissions granted. The helpers chain
 * together: openLogin builds the launcher activity, logIn fills the fields, taps login, waits and
 * returns the Intent that was started, and openMenu builds MenuActivity from that Intent. The
 * offline and seven-day rules are tested by removing the active network or by writing timestamps
 * eight days in the past into the preferences.
 */
package com.alsara.tm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsara.tm.BuildConfig;
import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.SharedPreferencesHandler;
import com.alsara.tm.handlers.TMFileHandler;
import com.alsara.tm.model.Access;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3: log in and out, the menu's counter and log e-mail, the app update; against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginMenuTest {

    /**
     * Fetched again in setUp for each test and used for preferences, files, system services and
     * string resources.
     */
    private Application app;

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        StandIn.resetApp();
        app = RuntimeEnvironment.getApplication();
        // the user has accepted the permissions that LoginActivity asks for
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
    }

    private LoginActivity openLogin() {
        // LoginActivity is built with the package's own launch Intent, so it receives the same
        // Intent the launcher would give it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and can be clicked.
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /** Types user and password, taps login and returns the menu Intent it starts (or null). */
    private Intent logIn(LoginActivity login, String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.pass)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Login finishes asynchronously. Waiting until countProgress is back to 0 makes sure
        // getNextStartedActivity runs only after that work ends; without the wait it could return
        // null even for a valid login.
        StandIn.waitFor(() -> login.countProgress == 0);
        // The result is null when login is refused, which is what the refusal tests assert.
        Intent next = shadowOf(login).getNextStartedActivity();
        return next;
    }

    private MenuActivity openMenu(Intent intent) {
        return Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    /**
     * Passing true changes nothing and leaves the current network as it is, so a test that goes
     * offline stays offline until it ends.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            // An active network info of null is what the connectivity check sees as having no
            // connection.
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    @Test
    public void launcherOpensLoginWithItsFields() {
        LoginActivity login = openLogin();
        assertTrue(login.findViewById(R.id.user) instanceof EditText);
        assertTrue(login.findViewById(R.id.pass) instanceof EditText);
        assertTrue(login.findViewById(R.id.storePass) instanceof CheckBox);
        assertEquals("APP Versión 9.6 (producción)", ((TextView) login.findViewById(R.id.appVersion)).getText().toString());
    }

    @Test
    public void onlineLoginOpensMenuWithFullName() throws Exception {
        // The user name is padded with spaces, and the extra must be "sac", so the name is trimmed
        // before it is passed to the menu.
        Intent next = logIn(openLogin(), "  sac ", "sac1234");
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("sac", next.getStringExtra("loginName"));
        MenuActivity menu = openMenu(next);
        String shown = ((Button) menu.findViewById(R.id.userName)).getText().toString();
        assertEquals(new LoginHandler(app).getFullUserName(), shown);
        // The nonempty check keeps the test from passing when both the stored full name and the
        // button text are empty.
        assertFalse(shown.isEmpty());
        assertEquals("SAC", new LoginHandler(app).getUserRole());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
        LoginActivity login = openLogin();
        // The same LoginActivity is used for both attempts. Each refusal starts no activity, and
        // the latest toast shows which rule refused it.
        assertNull(logIn(login, "sac", "wrong"));
        assertEquals(app.getString(R.string.wrong_login), ShadowToast.getTextOfLatestToast());
        assertNull(logIn(login, "sac", ""));
        assertEquals(app.getString(R.string.empty_login_fields), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineLoginWithinSevenDaysOfTheLastOnlineOne() throws Exception {
        LoginActivity login = openLogin();
        // A first, online login records the last online login, and the offline allowance is
        // measured from that time.
        openMenu(logIn(login, "obra", "obra1234"));
        setOnline(false);
        // While offline a wrong password still gets wrong_login, so the typed password is checked
        // against the one stored from the online login.
        assertNull(logIn(login, "obra", "bad"));
        assertEquals(app.getString(R.string.wrong_login), ShadowToast.getTextOfLatestToast());
        Intent next = logIn(login, "obra", "obra1234");
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Eight days is 8 × 24 × 3600 × 1000 = 691,200,000 ms. This moves the last online login
        // outside the seven-day window, so the offline login is refused with no_connection.
        prefs.edit().putLong("lastLoginOnLine", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        assertNull(logIn(login, "obra", "obra1234"));
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberedPasswordIsFilledInForSevenDays() throws Exception {
        LoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.storePass)).setChecked(true);
        // Logging in with the box checked stores the password, which the next LoginActivity fills
        // in.
        openMenu(logIn(login, "sac", "sac1234"));

        LoginActivity again = openLogin();
        assertTrue(((CheckBox) again.findViewById(R.id.storePass)).isChecked());
        assertEquals("sac1234", ((EditText) again.findViewById(R.id.pass)).getText().toString());

        // Moving the typed date back eight days makes the next LoginActivity keep the user name
        // but clear the password and uncheck the box.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("lastDatePasswordTyped", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        LoginActivity later = openLogin();
        assertEquals("sac", ((EditText) later.findViewById(R.id.user)).getText().toString());
        assertEquals("", ((EditText) later.findViewById(R.id.pass)).getText().toString());
        assertFalse(((CheckBox) later.findViewById(R.id.storePass)).isChecked());
    }

    @Test
    public void logoutReturnsToLoginAndForgetsThePassword() throws Exception {
        // This records an update check as just done. The update test skips this step and gets a
        // version dialog as soon as the menu opens, so here the latest dialog stays the quit
        // confirmation.
        new SharedPreferencesHandler(app).setLastUpdateCheck();
        LoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.storePass)).setChecked(true);
        Intent toMenu = logIn(login, "sac", "sac1234");
        MenuActivity menu = openMenu(toMenu);
        menu.findViewById(R.id.quitButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper carries out the work that the dialog click posted, so finishing
        // and the result code can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());

        // Robolectric does not hand results back by itself, so the menu's result is passed to the
        // login activity's result callback by hand.
        shadowOf(login).receiveResult(toMenu, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        assertTrue(new LoginHandler(app).passwordShouldBeDeleted());
    }

    @Test
    public void menuCountsPendingUploadsAndSendsTheLog() throws Exception {
        LoginActivity login = openLogin();
        Intent toMenu = logIn(login, "sac", "sac1234");
        StandIn.resetApp();
        // A single JSON_ACCESS_ file must give a count of 1 with the singular pending-upload
        // string.
        try (FileOutputStream out = app.openFileOutput("JSON_ACCESS_1", Context.MODE_PRIVATE)) {
            out.write("{\"listSACAccesoViviendas\":[]}".getBytes());
        }
        // The text of this error file must appear in the body of the log e-mail.
        try (FileOutputStream out = app.openFileOutput("TMerror.txt", Context.MODE_PRIVATE)) {
            out.write("a caught error".getBytes());
        }
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class, toMenu).setup();
        MenuActivity menu = controller.get();
        TextView pending = menu.findViewById(R.id.pending_uploads);
        assertEquals("1 " + app.getString(R.string.one_pending_upload), pending.getText().toString());

        menu.findViewById(R.id.drawer_button_send_log).performClick();
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual SENDTO Intent in its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("a caught error"));

        // the counter's repeated check stops while the menu is not shown (onResume starts it again)
        controller.pause();
        assertFalse(menu.timerHandler.hasCallbacks(menu.timerRunnable));
    }

    @Test
    public void changedPasswordGoesIntoTheUsersOwnWaitingUploadsOnly() throws Exception {
        // sac logged in last with an older password; an upload of sac's and one of obra's wait
        StandIn.logIn(app, "sac", "sac1234");
        // Overwriting the stored password with an older one makes the next login look like a
        // password change for sac.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password", "old1234").commit();
        JsonHandler jh = new JsonHandler(app);
        Access access = new Access(new Date(), new Date(), "Caja de llaves", "", "", "sac", "MLOPEZ", 1, 7101);
        // Two delete uploads are now waiting, one for sac with the old password and one for obra
        // with its own password.
        jh.createJsonToDeleteAccess(access, "sac", "old1234");
        jh.createJsonToDeleteAccess(access, "obra", "obra1234");

        logIn(openLogin(), "sac", "sac1234");
        String[] waiting = app.getFilesDir().list((dir, name) -> name.startsWith("JSON_DELETE_ACCESS_"));
        // Both uploads are still there after the login, and only the password inside them is
        // checked.
        assertEquals(2, waiting.length);
        for (String name : waiting) {
            JSONObject upload = new JSONObject(new TMFileHandler(app).readTxtFile(name));
            // The expected password depends on the file's username. sac's file must now hold the
            // new password, and obra's must be left unchanged.
            assertEquals(upload.getString("username").equals("sac") ? "sac1234" : "obra1234", upload.getString("password"));
        }
    }

    @Test
    public void updateIsOfferedDownloadedAndInstalled() throws Exception {
        MenuActivity menu = openMenu(logIn(openLogin(), "sac", "sac1234"));
        // Opening the menu offers the update by itself, so that dialog is dismissed before the
        // drawer button is tested.
        StandIn.waitFor(() -> menu.versionDialog != null && menu.versionDialog.isShowing());
        menu.versionDialog.dismiss();

        menu.findViewById(R.id.drawer_button_upgrade).performClick();
        StandIn.waitFor(() -> menu.versionDialog != null && menu.versionDialog.isShowing());
        AlertDialog dialog = (AlertDialog) menu.versionDialog;
        assertEquals("ACTUALIZAR AHORA", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper starts the download that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
        File apk = new File(app.getFilesDir(), "tm_app.apk");
        // The download is done once progress is back to 0 and the file has content, because an
        // empty file could exist before any bytes arrive.
        StandIn.waitFor(() -> menu.countProgress == 0 && apk.length() > 0);
        // The downloaded file must mention 9.7, a newer version than the 9.6 shown on the login
        // screen.
        assertTrue(new String(Files.readAllBytes(apk.toPath())).contains("9.7"));
        // Installing opens exactly one package-installer session.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void crashHandlerWritesTheUncaughtError() {
        try {
            // The default uncaught-exception handler is called directly, so the test thread does
            // not actually crash.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (RuntimeException passedOn) {
            // the platform's handler that TMApplication hands the error on to is not there in tests
        }
        // The handler must have written the uncaught error to TMuncaught.txt in the files
        // directory.
        File log = new File(app.getFilesDir(), "TMuncaught.txt");
        assertTrue(log.exists());
    }
}
