/*
 * Checks a server listing for a newer build of the app, then downloads and installs it.
 * checkForUpdates fetches the listing in the background. parseDirectoryListing picks the highest
 * version that matches the local build type and shows a force, recommend or up-to-date dialog. The
 * update button downloads the APK into the files directory and commits it through a
 * PackageInstaller session. The installer's result returns as PACKAGE_INSTALLED_ACTION, which
 * parseNewIntent handles.
 */
package com.alsara.tm.handlers;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alsara.tm.R;
import com.alsara.tm.activities.BaseActivity;
import com.alsara.tm.activities.LoginActivity;
import com.alsara.tm.activities.MenuActivity;
import com.alsara.tm.utils.FirebaseUtils;
import com.alsara.tm.utils.TMGlobals;
import com.alsara.tm.utils.TMprint;
import com.alsara.tm.utils.TaskRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUpdateHandler {
    /**
     * Hosts the dialogs and supplies the package manager and files directory. Its versionDialog
     * field holds the one version dialog currently shown.
     */
    private BaseActivity context;
    /**
     * When false, an up-to-date result shows no dialog; only the update prompts appear.
     */
    private boolean showIfOK;
    /**
     * Highest remote version found by the last parse. It is used in the messages and in the
     * download name; for example, 2 and 5 in a pro build give pro2.5.apk.
     */
    private int serverVersion;
    private int serverSubversion;

    /**
     * Action set on the installer callback intent. parseNewIntent ignores intents without it.
     */
    private final static String PACKAGE_INSTALLED_ACTION = "PACKAGE_INSTALLED_ACTION";


    public AppUpdateHandler(BaseActivity ctx, boolean show){

        context=ctx;
        showIfOK=show;
    }

    /**
     * Handles only intents with PACKAGE_INSTALLED_ACTION. Pending user action opens the system
     * confirmation screen and marks MenuActivity as updating. Success clears the flag. The listed
     * failures show a dialog whose dismissal clears the flag and, from MenuActivity, checks for
     * updates again. Any other status shows its code in a toast.
     */
    public static void parseNewIntent(BaseActivity activity, Intent intent){

        Bundle extras = intent.getExtras();
        if (PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
            int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The app isn't privileged, so the user has to confirm the install.
                    activity.showProgressDialog("Instalando...");
                    // The installer supplies this confirmation screen. Once the user answers, a
                    // further status arrives through the same callback.
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    activity.startActivity(confirmIntent);
                    MenuActivity.isUpdating=true;
                    break;
                case PackageInstaller.STATUS_SUCCESS:
                    activity.dismissProgressDialog();
                    MenuActivity.isUpdating=false;
                    Toast.makeText(activity, "Install succeeded!", Toast.LENGTH_SHORT).show();
                    break;
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    activity.dismissProgressDialog();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("INFO");
                    builder.setMessage("No se ha realizado la actualizaci\u00f3n");
                    builder.setPositiveButton("OK",null);
                    //reset the flag and check for updates again
                    builder.setOnDismissListener((dialogInterface)-> {
                        MenuActivity.isUpdating=false;
                        if (activity instanceof MenuActivity) {
                            MenuActivity menu=(MenuActivity)activity;
                            menu.checkUpdatesOnResume();
                        }
                    });
                    AlertDialog dialog=builder.create();
                    dialog.show();
                    break;
                default:
                    activity.dismissProgressDialog();
                    MenuActivity.isUpdating=false;
                    Toast.makeText(activity, "Error: "+status , Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }


    /**
     * Returns at once. Any dialog appears later, when the background task finishes.
     */
    public void checkForUpdates(){
        new GetServerVersion().executeUI();
    }


    /**
     * Returns the build-type prefix plus versionName. For example, versionName 1.7 in a dev build
     * gives dev1.7. If the package lookup fails, the version part is the literal word error.
     */
    public String getCurrentVersion(){

        String version = "error";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
            TMprint.d(context, "TM", "Version "+version);
        } catch (PackageManager.NameNotFoundException e) {
            TMprint.writeErrorToFile(context,e);
        }

        String  localVersion = (TMGlobals.development?"dev":"pro")+version;
        return localVersion;
    }

    public void showOKMessage(int currentVersion,int currentSubversion){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("APP ACTUALIZADA");
        builder.setMessage("Dispone de la versi\u00f3n m\u00e1s reciente: "+currentVersion+"."+currentSubversion);
        builder.setPositiveButton("OK",null);
        builder.create().show();
    }

    public void showRecommendMessage(int currentVersion,int currentSubversion){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("ES RECOMENDABLE ACTUALIZAR LA APP");
        builder.setMessage("Versi\u00f3n actual: "+currentVersion+"."+currentSubversion+"; Versi\u00f3n recomendada: "+
                serverVersion+"."+serverSubversion);
        builder.setPositiveButton("ACTUALIZAR AHORA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                    updateApp();
            }
        });
        builder.setNegativeButton("NO EN ESTE MOMENTO", null);

        // Dismisses a version dialog that is already showing, so repeated checks do not stack
        // dialogs.
        if (context.versionDialog!=null && context.versionDialog.isShowing()){
            context.versionDialog.dismiss();
        }

        context.versionDialog=builder.create();


        context.versionDialog.show();
    }

    public void showForceUpdateMessage(int currentVersion,int currentSubversion){

        //remove the saved last date so that it always check for updates
        SharedPreferencesHandler sh=new SharedPreferencesHandler(context);
        sh.removeLastUpdateCheck();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("ES NECESARIO ACTUALIZAR LA APP");
        builder.setMessage("Versi\u00f3n actual: "+currentVersion+"."+currentSubversion+"; Versi\u00f3n recomendada: "+
                serverVersion+"."+serverSubversion);
        builder.setPositiveButton("ACTUALIZAR AHORA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                updateApp();
            }
        });
        // Without a negative button and with cancel disabled, the only way out of this dialog is
        // to start the update.
        builder.setCancelable(false);

        if (context.versionDialog!=null && context.versionDialog.isShowing()){
            context.versionDialog.dismiss();
        }

        context.versionDialog=builder.create();

        context.versionDialog.show();
    }

    /**
     * Appends a name such as pro3.12.apk to the base URL, which the tm.apk.download.url system
     * property can override. The local file is always tm_app.apk, the name installApp reads back.
     */
    private void updateApp(){
        //dev0.8.apk
        String apkLink=System.getProperty("tm.apk.download.url", "https://apk.updates.example/")+(TMGlobals.development?"dev":"pro")+serverVersion+"."+serverSubversion+".apk";

        File appDir = context.getFilesDir();

        new DownloadApk().executeUI(apkLink,appDir.getAbsolutePath(),"tm_app.apk");
    }


    /**
     * Fetches the server listing in the background. It returns null when there is no connection,
     * and then no dialog is shown.
     */
    private class GetServerVersion extends TaskRunner<Void, String > {

        ProgressDialog pDialog;

        /**
         * Before starting background thread
         * Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (context!=null) {
                context.showProgressDialog(
                    context.getResources().getString(R.string.please_wait));
            }
        }

        @Override
        protected String doInBackground(Void... args) {

            ServiceHandler sh=new ServiceHandler(context);

            boolean connection =sh.internetConnection();

            String jsonStr=null;
            if (connection) {
                jsonStr = sh.downloadApkListing();
            }
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (context!=null) context.dismissProgressDialog();

            ServiceHandler sh=new ServiceHandler(context);

            if (result!=null){
                String fileList = parseDirectoryListing(result);

            }


        }

    }

    /**
     * Downloads the APK in the background. The arguments are the URL, the target directory and the
     * file name, in that order. A successful download triggers installApp.
     */
    private class DownloadApk extends TaskRunner<String, Boolean> {

        ProgressDialog pDialog;

        /**
         * Before starting background thread
         * Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (context!=null) context.showProgressDialog(
                    context.getResources().getString(R.string.please_wait));
        }

        @Override
        protected Boolean doInBackground(String... arg0) {

            ServiceHandler sh=new ServiceHandler(context);

            boolean ok=sh.downloadApkFile(arg0[0],arg0[1],arg0[2]);

            return ok;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);
            if (context!=null) context.dismissProgressDialog();

            if (ok){
                TMprint.d(context,"TM","Download ok, file created");
                installApp();
            }
            else{
                TMprint.d(context,"TM","Download failed, file not created");
            }
        }

    }

    /**
     * Scans the listing HTML for anchor href values. Each match ends in a closing quote, which is
     * trimmed. The offsets assume each anchor begins exactly with <a href=" : position 9 starts
     * the file name, the next three characters are the build type, and the rest is major.minor.
     * For example, pro2.5.apk gives type pro and codes 2 and 5, since the split on dots yields 2,
     * 5, apk.
     */
    private String parseDirectoryListing(String html){

        String appType =(TMGlobals.development?"dev":"pro");
        // Drops the three-character build prefix. For example, dev1.7 leaves 1.7, which splits
        // into major 1 and minor 7.
        String localCode=getCurrentVersion().substring(3);
        String[] localCodes=localCode.split("\\.");

        String ext=".apk";
        String files="";

        String regex="<a\\s+(?:[^>]*?\\s+)?href=\"([^\"]*)\"";
        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(html);

        // Versions are ranked by major*1000+minor, which orders correctly while the minor stays
        // below 1000. For example, 2.5 gives 2005, which beats 1.999 at 1999.
        int maxVersion=0;
        int maxSubVersion=0;
        int maxTotal=0;

        while (m.find()) {
            String txt=m.group();
            String txt1=txt.substring(0,txt.length()-1);
            if (txt1.endsWith(ext)) {
                files = files.concat(txt1.substring(9)).concat("\n");
                String type = txt1.substring(9, 12);
                if (type.equalsIgnoreCase(appType)){
                    String remoteVersion=txt1.substring(12);
                    String remoteCodes[]=remoteVersion.split("\\.");
                    int vers=Integer.parseInt(remoteCodes[0]);
                    int subvers=Integer.parseInt(remoteCodes[1]);
                    int total=vers*1000+subvers;
                    if (total>maxTotal){
                        maxTotal=total;
                        maxVersion=vers;
                        maxSubVersion=subvers;
                    }
                }
            }
        }

        int localVersionNumber=Integer.parseInt(localCodes[0]);
        int localSubversionNumber=Integer.parseInt(localCodes[1]);
        // Stored for the dialogs and the download name. When no file matches, both stay 0.
        serverVersion=maxVersion;
        serverSubversion=maxSubVersion;
        // A higher major forces the update, while a higher minor within the same major only
        // recommends it. For example, local 1.7 against server 1.9 recommends, and against 2.0
        // forces. Otherwise the OK dialog appears only when showIfOK is set.
        if (maxVersion>localVersionNumber){
            showForceUpdateMessage(localVersionNumber,localSubversionNumber);
        }
        else if (maxVersion==localVersionNumber && maxSubVersion>localSubversionNumber){
            showRecommendMessage(localVersionNumber,localSubversionNumber);
        }
        else if (showIfOK){
            showOKMessage(localVersionNumber,localSubversionNumber);
        }




        return files;
    }


    /**
     * Streams the downloaded APK into a new full-install session and commits it. The result
     * arrives as a PendingIntent that opens LoginActivity when called from it, otherwise
     * MenuActivity. On failure the session is abandoned, the error is reported through
     * FirebaseUtils and then rethrown.
     */
    private void installApp(){
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        File file = context.getFilesDir();
        file = new File(file, "tm_app.apk");

        PackageInstaller.Session session = null;
        try {
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new   PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            addApkToInstallSession(file, session);
            Intent callbackIntent;

            // Create an install status receiver.
            if (context instanceof LoginActivity){
                callbackIntent = new Intent(context, LoginActivity.class);
            }
            else{
                callbackIntent = new Intent(context, MenuActivity.class);
            }

            callbackIntent.setAction(PACKAGE_INSTALLED_ACTION);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, callbackIntent, 0);

            IntentSender statusReceiver = pendingIntent.getIntentSender();

            // Commit the session (this actually installs it.)
            session.commit(statusReceiver);
            session.close();
        } catch (IOException e2) {
            FirebaseUtils.sendFirebaseCrash(e2);
            if (session != null) {
                session.abandon();
            }
            throw new RuntimeException("Couldn't install package", e2);
        } catch (RuntimeException e) {
            FirebaseUtils.sendFirebaseCrash(e);
            if (session != null) {
                session.abandon();
            }
            throw e;
        }

    }

    /*
     * Write the given apk file into the given install session.
     */
    private void addApkToInstallSession(File apkFile,   PackageInstaller.Session session)
            throws IOException {
        // Copies the file in 16384-byte chunks into a session entry named package. The length -1
        // leaves the size undeclared. Both streams close when the block exits, even on error.
        try (OutputStream packageInSession = session.openWrite("package", 0,
                -1); InputStream is = new FileInputStream(apkFile)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = is.read(buffer)) >= 0) {
                packageInSession.write(buffer, 0, n);
            }
        }

    }

}
