/*
 * Main menu shown after login: it saves the login data passed in by LoginActivity, shows the
 * user's name and the app version, and links to product selection, sync, a manual update check,
 * log emailing and logout. While resumed, a Handler-driven runnable polls UploadHandler every
 * second and shows the pending upload count until none remain, and onPause stops it. Automatic
 * update checks run from onResume at most once per 24 hours, timed through
 * SharedPreferencesHandler. Every logout path goes through a confirmation dialog and finishes with
 * RESULT_OK, which LoginActivity treats as the user deleting the stored password.
 */
package com.alsara.tm.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.alsara.tm.R;
import com.alsara.tm.handlers.AppUpdateHandler;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.SharedPreferencesHandler;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.utils.InterfaceUtils;
import com.alsara.tm.utils.TMGlobals;
import com.alsara.tm.utils.TMprint;

import java.util.ArrayList;
import java.util.Date;

public class MenuActivity extends BaseActivity {

    /**
     * Request code for SelectProductActivity; its RESULT_OK reply triggers a refresh of the upload
     * lists.
     */
    private static int REQUEST_SELECT_PRODUCT = 1;
    private Button userNameButton;
    private TextView pendingUploadsTV;
    private ImageButton quitButton;
    private Button selectProductButton;
    private Button syncButton;

    private Button drawerUpdateApp;
    private Button drawerUserName;
    private ImageButton drawerUserFace;
    private Button drawerSendLogByEmail;
    private TextView drawerAppVersion;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Relays intents delivered to an already running instance to
        // AppUpdateHandler.parseNewIntent.
        AppUpdateHandler.parseNewIntent(this, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        userNameButton = (Button) findViewById(R.id.userName);
        pendingUploadsTV = (TextView) findViewById(R.id.pending_uploads);
        quitButton = (ImageButton) findViewById(R.id.quitButton);
        selectProductButton = (Button) findViewById(R.id.selectProductButton);
        syncButton = (Button) findViewById(R.id.syncButton);

        drawerUpdateApp = (Button) findViewById(R.id.drawer_button_upgrade);
        drawerUserName = (Button) findViewById(R.id.drawer_user_name);
        drawerUserFace = (ImageButton) findViewById(R.id.drawer_button_user_face);
        drawerSendLogByEmail = (Button) findViewById(R.id.drawer_button_send_log);

        drawerAppVersion = (TextView) findViewById(R.id.appVersion);
        
        // A null transformation method shows the button labels exactly as set, without the
        // all-caps style buttons otherwise get from the theme.
        selectProductButton.setTransformationMethod(null);
        syncButton.setTransformationMethod(null);
        userNameButton.setTransformationMethod(null);

        drawerUpdateApp.setTransformationMethod(null);
        drawerUserName.setTransformationMethod(null);
        drawerSendLogByEmail.setTransformationMethod(null);

        InterfaceUtils iu = new InterfaceUtils();
        iu.addImageToButton(selectProductButton, ContextCompat.getDrawable(this, R.drawable.icon_home_menu_principal), InterfaceUtils.IMAGE_TOP);
        iu.addImageToButton(syncButton, ContextCompat.getDrawable(this, R.drawable.icon_sync_menu_principal), InterfaceUtils.IMAGE_TOP);

        iu.addImageToButton(drawerUpdateApp, ContextCompat.getDrawable(this, R.drawable.icon_sync_menu_drawer), InterfaceUtils.IMAGE_LEFT);
        iu.addImageToButton(drawerSendLogByEmail, ContextCompat.getDrawable(this, R.drawable.icon_email_menu_drawer), InterfaceUtils.IMAGE_LEFT);

        // Without login extras the activity finishes, but finish only schedules the close, so the
        // rest of onCreate still runs.
        boolean loginOk = getLoginInfo();
        if (!loginOk) {
            finish();
        } else {
            fillUserName();
        }

        showAppVersion();

        // The quit button, the user name button, the drawer name and the drawer face all lead to
        // the same logout confirmation.
        quitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                confirmLogout();
            }
        });

        userNameButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                confirmLogout();
            }
        });

        selectProductButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Intent intent = new Intent(MenuActivity.this, SelectProductActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_PRODUCT);
            }
        });

        syncButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Intent intent = new Intent(MenuActivity.this, SyncActivity.class);
                startActivity(intent);
            }
        });

        drawerUpdateApp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                checkAppUpdates(true);
            }
        });

        drawerSendLogByEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {TMprint.sendLogsByEmail(MenuActivity.this); }
        });

        drawerUserName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {confirmLogout(); }
        });

        drawerUserFace.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {confirmLogout(); }
        });

        //LET'S ASK THE OTHER CLASSES TO REFRESH THE LISTS
        UploadHandler uh = UploadHandler.getInstance(this, null);
        // The upload handler is a shared instance, so its context is pointed at this activity
        // before it is asked to check files.
        uh.setContext(MenuActivity.this);
        uh.checkFilesToUpload(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        UploadHandler uh = UploadHandler.getInstance(this, null);
        uh.setContext(this);

        // Starts the pending-upload poll at once; the runnable keeps rescheduling itself while
        // uploads remain.
        timerHandler.postDelayed(timerRunnable, 0);

        checkUpdatesOnResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // onResume starts the pending uploads check again
        timerHandler.removeCallbacks(timerRunnable);
    }

    public void checkUpdatesOnResume() {
        // On API 26 and above the flag reflects whether installing packages is allowed, and below
        // it stays true; the daily check is skipped only when an update is in progress and that
        // permission is granted.
        boolean checkingPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            checkingPermission = getPackageManager().canRequestPackageInstalls();

        if (!isUpdating || !checkingPermission)
            isItTimeToCheckAppUpdates();
    }

    @Override
    public void onBackPressed() {
        confirmLogout(); //back asks for logout instead of the default behaviour
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a product selection returns RESULT_OK the upload handler rescans its files; the
        // poll itself restarts in onResume.
        if (requestCode == REQUEST_SELECT_PRODUCT && resultCode == Activity.RESULT_OK) {

            //LET'S ASK THE OTHER CLASSES TO REFRESH THE LISTS
            UploadHandler uh = UploadHandler.getInstance(this, null);
            uh.setContext(MenuActivity.this);
            uh.checkFilesToUpload(true);
        }
    }

    private void showAppVersion() {
        AppUpdateHandler auh = new AppUpdateHandler(this, false);
        // Drops the first three characters of the reported version string before showing it, so
        // the string must have at least three characters.
        String version = auh.getCurrentVersion().substring(3);
        String type;
        if (TMGlobals.development)
            type = "(desarrollo)";
        else
            type = "(producción)";
        String txt = "APP Versión " + version + " " + type;
        drawerAppVersion.setText(txt);
    }

    /**
     * Shows the count and unhides the label when at least one upload is pending, hides it
     * otherwise, and returns the list so the timer can decide whether to keep polling.
     */
    private ArrayList<String> updatePendingUploads() {
        UploadHandler uh = UploadHandler.getInstance(this, null);
        uh.setContext(this);
        ArrayList<String> pendingUploads = uh.checkPendingUploads();
        int number = pendingUploads.size();
        if (number > 0) {
            pendingUploadsTV.setText(createUploadText(number));
            pendingUploadsTV.setVisibility(View.VISIBLE);
        } else {
            pendingUploadsTV.setVisibility(View.GONE);
        }
        return pendingUploads;
    }

    /**
     * Returns true whenever the intent has any extras; the login JSON is combined with the
     * password into the data LoginHandler saves under the login name, and individual missing keys
     * are not checked here.
     */
    private boolean getLoginInfo() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String jsonStr = extras.getString("loginJson");
            String password = extras.getString("password");
            JsonHandler jh = new JsonHandler(MenuActivity.this);
            TMprint.d(this, "TM", "MenuActivity getLoginInfo.");
            ArrayList<String> loginData = jh.extractLoginJson(jsonStr, password);
            LoginHandler lh = new LoginHandler(MenuActivity.this);
            lh.saveLoginData(loginData, extras.getString("loginName"));
            return true;
        } else
            return false;
    }

    /**
     * The same full name from LoginHandler labels both the header button and the drawer entry.
     */
    private void fillUserName() {
        LoginHandler lh = new LoginHandler(MenuActivity.this);
        String userName = lh.getFullUserName();
        userNameButton.setText(userName);
        drawerUserName.setText(userName);
    }

    /**
     * Created while the activity is constructed on the main thread, so the poll runs on the UI
     * thread and can touch views directly.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            TMprint.d(MenuActivity.this, "TM","Checking...");
            // Polls every 1000 ms while uploads are pending; at zero it stops and only the next
            // onResume starts it again.
            int num = updatePendingUploads().size();
            if (num > 0)
                timerHandler.postDelayed(this, 1000);
            else
                timerHandler.removeCallbacks(timerRunnable);

            TMprint.d(MenuActivity.this, "TM","num = "+num);
        }
    };


    private void isItTimeToCheckAppUpdates() {
        SharedPreferencesHandler sh = new SharedPreferencesHandler(this);

        Date lastCheck = sh.getLastUpdateCheck();
        Date today = new Date();

        // 86,400,000 ms. With the last check 25 hours ago the difference is 90,000,000, so a check
        // runs; the timestamp is stored before the check, so a failed check is not retried until
        // another day has passed.
        long limitTimeInMillis = 24 * 3600000; //one day

        if (today.getTime() - lastCheck.getTime() > limitTimeInMillis) {
            sh.setLastUpdateCheck();
            checkAppUpdates(false);
        }
    }

    /**
     * The drawer button passes true and the automatic daily check passes false; the flag goes to
     * AppUpdateHandler unchanged.
     */
    private void checkAppUpdates(boolean showIfOk ) {
        AppUpdateHandler auh = new AppUpdateHandler(this, showIfOk);
        auh.checkForUpdates();
    }

    private void confirmLogout()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.logout_title);
        builder.setMessage(R.string.logout_text);
        // Only the positive button logs out; the negative button has no listener and just closes
        // the dialog.
        builder.setPositiveButton(R.string.logout_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logout();
                    }
                });
        builder.setNegativeButton(
                R.string.logout_no,
                null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void logout()
    {
        Intent intent = new Intent();
        // RESULT_OK tells LoginActivity that the user logged out through this confirmation.
        setResult(RESULT_OK, intent);
        finish();
    }

    //<editor-fold desc="formatText">
    private String createUploadText(int number) {
        // Prefixes the count to the singular or plural resource text: 1 gives "1 " plus the
        // singular string and 3 gives "3 " plus the plural one, while zero or a negative count
        // gives an empty string.
        if (number <= 0)
            return "";
        String text;
        if (number == 1)
            text = getResources().getString(R.string.one_pending_upload);
        else
            text = getResources().getString(R.string.multiple_pending_uploads);
        text = number + " " + text;
        return text;
    }
    //</editor-fold>
}
