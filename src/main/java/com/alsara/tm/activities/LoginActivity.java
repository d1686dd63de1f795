/*
 * Entry screen that collects a user name and password, restores them from LoginHandler storage,
 * and logs in either online through a background LoginTask or offline against the last stored
 * credentials. On success both paths meet in loginWithUser, which starts MenuActivity for a
 * result, and a RESULT_OK reply from it marks the stored password as deleted by the user. onCreate
 * also turns on crash collection for release builds, creates the notification channel on API 26
 * and above, and asks for runtime permissions one at a time. The remember-password checkbox writes
 * its state straight to LoginHandler, and onResume reads that state back to decide whether the
 * password field is refilled.
 */
package com.alsara.tm.activities;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.alsara.tm.BuildConfig;
import com.alsara.tm.R;
import com.alsara.tm.handlers.AppUpdateHandler;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.TMFileHandler;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.utils.FirebaseUtils;
import com.alsara.tm.utils.TMGlobals;
import com.alsara.tm.utils.TMprint;
import com.alsara.tm.utils.TaskRunner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class LoginActivity extends TMActivity
{
    private EditText userText;
    private EditText passText;
    private CheckBox storePass;
    private Button loginButton;
    private TextView appVersionTV;

    /**
     * Request code used both for the permission requests and for the MenuActivity launch; the two
     * answers arrive through different callbacks, and only onActivityResult compares it.
     */
    private static final int REQUEST_MENU = 1;
    private TextWatcher passwordTextWatcher;

    @Override
    protected void onNewIntent(Intent intent) {
        // Relays intents delivered to an already running instance to
        // AppUpdateHandler.parseNewIntent.
        AppUpdateHandler.parseNewIntent(this, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Crash collection is enabled only when the build is not a debug build.
        if (!BuildConfig.DEBUG) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }

        // Notification channels exist only from API 26; creating the same channel id again on each
        // launch does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels();

        // Any missing permission is requested here and the answer is handled in
        // onRequestPermissionsResult, while the rest of the screen keeps setting up.
        arePermissionGranted();

        loginButton = (Button) findViewById(R.id.login);
        userText = (EditText) findViewById(R.id.user);
        passText = (EditText) findViewById(R.id.pass);
        appVersionTV = (TextView) findViewById(R.id.appVersion);
        storePass = (CheckBox) findViewById(R.id.storePass);

        showAppVersion();

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                checkLogin();
            }
        });

        // Keeps the keyboard closed on entry even though the user field receives focus below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        userText.requestFocus();

        // The saved checkbox state is restored before the listener is attached, so this restore
        // does not write the value back; later calls to setChecked, such as the one in onResume,
        // do fire the listener and persist the new state.
        LoginHandler lh = new LoginHandler(this);
        boolean store = lh.getStorePass();
        storePass.setChecked(store);
        storePass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LoginHandler lh = new LoginHandler(LoginActivity.this);
                lh.saveStorePass(isChecked);
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();

        // The password is refilled only when the box is ticked and LoginHandler says it should be
        // kept; otherwise the field is emptied and the box unticked, which through the listener
        // also saves false. The user name is restored in both cases.
        LoginHandler lh = new LoginHandler(this);
        boolean delete = true;
        if (storePass.isChecked())
            delete = lh.passwordShouldBeDeleted();
        if (delete) {
            userText.setText(lh.getUserName());
            passText.setText("");
            storePass.setChecked(false);
        } else {
            userText.setText(lh.getUserName());
            passText.setText(lh.getUserPassword());
        }

        // A global flag overrides whatever was restored above with fixed credentials.
        if (TMGlobals.preFillPassword) {
            userText.setText("demo.user");
            passText.setText("PASSWORD_PLACEHOLDER");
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
        appVersionTV.setText(txt);
    }

    //BEGIN PERMISSION CHECK ANSWER
    public boolean arePermissionGranted() {
        // Storage is checked first and only one missing permission is requested per call, so
        // INTERNET is asked for only once storage is granted; each answer reaches
        // onRequestPermissionsResult with REQUEST_MENU.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                TMprint.v(this, "TM", "Write external storage permission is granted");
                if (checkSelfPermission(Manifest.permission.INTERNET)== PackageManager.PERMISSION_GRANTED) {
                    TMprint.v(this, "TM", "Internet permission is granted");
                    return true;
                } else {
                    TMprint.v(this, "TM", "Internet permission is revoked");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, REQUEST_MENU);
                    return false;
                }
            } else {
                TMprint.v(this, "TM", "Write external storage permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_MENU);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            TMprint.v(this, "TM", "Permissions are granted");
            return true;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers empty arrays
        if (grantResults.length == 0 || permissions.length == 0)
            return;
        // Only the first entry is examined, which matches the single-permission requests made
        // above; a denial shows a dialog pointing to the device settings while the app keeps
        // running.
        if(grantResults[0]== PackageManager.PERMISSION_GRANTED){
            TMprint.v(this, "TM", "Permission: "+permissions[0]+ "was "+grantResults[0]);
        } else {
            TMprint.v(this, "TM", "Permission: "+ permissions[0] + " NOT GRANTED, STOPPING APP");
            showMessageGoToSettings();
        }
    }
    /**
     * Informational only: the positive button has no listener, so dismissing the dialog leaves the
     * screen as it was.
     */
    private void showMessageGoToSettings() {
        AlertDialog.Builder  builder = new AlertDialog.Builder(this);
        builder.setTitle("PERMISOS DE LA APP PENDIENTES DE SER ACEPTADOS");
        builder.setMessage("Con los permisos pendientes de aceptar, la app puede funcionar de modo incorrecto. Puede aceptar estos permisos accediendo a los ajistes de su dispositivo");
        builder.setPositiveButton(
                "ENTENDIDO",
                null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    //END PERMISSION CHECK ANSWER


    private void checkLogin() {

        LoginHandler lh = new LoginHandler(this);
        // Emptiness is tested on the raw text, so a user name of only spaces passes here and is
        // trimmed to an empty string before being sent or compared.
        if (userText.getText().toString().length() == 0 || passText.getText().toString().length() == 0)
            showEmptyFieldsMessage();
        else {
            ServiceHandler sh = new ServiceHandler(this);
            boolean connection = sh.internetConnection();
            // Without a connection, offline login is tried only if LoginHandler allows it; with
            // one, the trimmed user and the untrimmed password go to LoginTask.
            if (!connection) {
                if (lh.canLoginOffLine())
                    doOffLineLogin(trimInitialAndFinalSpaces(userText.getText().toString()), passText.getText().toString());
                else
                    showNoConnectionMessage();
            } else {
                //send to the server the user and pass
                new LoginTask().executeUI(new String[]{trimInitialAndFinalSpaces(userText.getText().toString()), passText.getText().toString()});
            }
        }
    }

    /**
     * Sends the credentials to the server's login endpoint in the background and returns the reply
     * JSON on success or null on failure; onPostExecute then either opens the menu or shows the
     * error toast.
     */
    private class LoginTask extends TaskRunner<String, String> {
        private TMFileHandler fh;
        private UploadHandler uploadHandler;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.please_wait));
            fh = new TMFileHandler(LoginActivity.this);
            uploadHandler = UploadHandler.getInstance(LoginActivity.this, null);
        }

        @Override
        protected String doInBackground(String... params) {

            ServiceHandler sh = new ServiceHandler(LoginActivity.this);
            String user;
            try {
                user = URLEncoder.encode(params[0], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                user = params[0];
            }

            JsonHandler jh = new JsonHandler(LoginActivity.this);

            // The login body is built from the user and password exactly as passed in params; a
            // null reply from uploadToServer and a rejected login both end in a null result.
            String jsonData = jh.createLoginJson(params[0], params[1]);
            String urlString = "login";
            String jsonStr = sh.uploadToServer(jsonData, urlString, "", ServiceHandler.RETURN_TYPE_JSON);

            if (jsonStr != null) {
                boolean accessOk = jh.readLoginJson(jsonStr);
                if (accessOk) {
                    LoginHandler lh = new LoginHandler(LoginActivity.this);

                    // The previously stored credentials are read so the typed ones can be compared
                    // with them: the user name matches case-insensitively, the password only
                    // exactly.
                    String lastUserName = lh.getUserName();
                    String lastPassword = lh.getUserPassword();
                    String userName = params[0];
                    String password = params[1];

                    //now we check for changed password
                    if (lastUserName.equalsIgnoreCase(userName)) {
                        if (!lastPassword.equals(password)) {
                            //let's change the password on saved files from that user
                            ArrayList<String> files = uploadHandler.checkPendingUploads();
                            // Every pending upload file is parsed and written back; only those
                            // whose "user" or "username" field matches this user
                            // case-insensitively and that already hold a "password" key get the
                            // new password, the rest are rewritten unchanged.
                            for (String fileName : files) {
                                try {
                                    String fileStr = fh.readTxtFile(fileName);
                                    JSONObject fileJson = new JSONObject(fileStr);
                                    String userJson = null;
                                    if (fileJson.has("user"))
                                        userJson = fileJson.getString("user");
                                    else if (fileJson.has("username"))
                                        userJson = fileJson.getString("username");

                                    if (userJson != null && userJson.equalsIgnoreCase(userName)) {
                                        if (fileJson.has("password"))
                                            fileJson.put("password", password);
                                    }
                                    fh.writeTxtFile(fileName, fileJson.toString());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseUtils.sendFirebaseCrash(e);
                                }
                            }
                        }
                    }

                    // Stores the server reply, which doOffLineLogin later reads back through
                    // getLoginResultJson, and records that an online login happened.
                    lh.saveLoginResultJson(jsonStr);
                    lh.anOnlineLoginHasBeenMade();
                    return jsonStr;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // The progress dialog is dismissed before either outcome is shown.
            dismissProgressDialog();

            if (result != null)
                loginWithUser(result);
            else
                showLoginFailedMessage();
        }
    }

    /**
     * Shared end of online and offline login: marks the password as typed and passes the trimmed
     * user name, the login JSON and the raw password to MenuActivity, waiting for its result under
     * REQUEST_MENU.
     */
    private void loginWithUser(String jsonStr) {
        LoginHandler lh = new LoginHandler(this);
        lh.passwordHasBeenTyped();

        Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra("loginName", trimInitialAndFinalSpaces(userText.getText().toString()));
        intent.putExtra("loginJson", jsonStr);
        intent.putExtra("password", passText.getText().toString());
        startActivityForResult(intent, REQUEST_MENU);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MenuActivity returns RESULT_OK from its confirmed logout, so logging out marks the
        // stored password as deleted.
        if (requestCode == REQUEST_MENU && resultCode == RESULT_OK) {
            LoginHandler lh = new LoginHandler(this);
            lh.passwordHasBeenDeletedByUser();
        }
    }

    /**
     * Removes leading and trailing ASCII spaces only, leaving tabs and other whitespace: init is
     * the first non-space index and end is one past the last. For "  ab " init is 2 and end is 4,
     * giving "ab"; an empty or all-space string leaves both at 0 and returns an empty string.
     */
    private String trimInitialAndFinalSpaces(@NonNull String string) {
        int init = 0;
        int end = 0;
        for (int i = 0; i < string.length(); i++) {
            if (!string.substring(i, i+1).equalsIgnoreCase(" ")) {
                init = i;
                break;
            }
        }
        for (int i = string.length()-1; i >= 0 ; i--) {
            if (!string.substring(i, i+1).equalsIgnoreCase(" ")) {
                end = i + 1;
                break;
            }
        }
        return string.substring(init, end);
    }

    private void showEmptyFieldsMessage() {
        Toast toast = Toast.makeText(this, R.string.empty_login_fields, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showNoConnectionMessage() {
        Toast toast = Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showLoginFailedMessage()
    {
        Toast toast = Toast.makeText(this, R.string.wrong_login, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Accepts the login only when the trimmed user and the password both equal the stored ones
     * exactly, case included, unlike the case-insensitive user match in LoginTask; on success the
     * last stored server reply is passed on in place of a fresh one.
     */
    private void doOffLineLogin(String user, String password) {

        LoginHandler lh = new LoginHandler(this);
        String lastResult = lh.getLoginResultJson();
        String lastUser = lh.getUserName();
        String lastPassword = lh.getUserPassword();

        boolean accessOk = false;

        if (user.equals(lastUser) && password.equals(lastPassword))
            accessOk = true;

        if (accessOk)
            loginWithUser(lastResult);
        else
            showLoginFailedMessage();
    }

    /**
     * Builds one default-importance channel whose id and name come from string resources, with
     * vibration, lights and the default notification sound tagged for notification usage.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannels() {

        String idNotifications = getString(R.string.s_firebase_channelid);
        String nameNotifications = getString(R.string.s_firebase_channelname);

        NotificationChannel mChannelNotifications = new NotificationChannel(idNotifications, nameNotifications, NotificationManager.IMPORTANCE_DEFAULT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        mChannelNotifications.enableVibration(true);
        mChannelNotifications.enableLights(true);
        mChannelNotifications.setSound(defaultSoundUri, audioAttributes);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannelNotifications);
    }

}
