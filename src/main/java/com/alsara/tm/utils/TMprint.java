/*
 * Mirrors log messages to Logcat and to a private debug file. Before each timestamped entry is
 * appended, the file is trimmed to its last 6000 characters. writeErrorToFile reports an exception
 * to Crashlytics and replaces the error file with its stack trace. sendLogsByEmail reads the
 * debug, error and uncaught-error files and joins them into one report. It adds each error file's
 * modification time as its date, then opens an email chooser with that report as the body.
 */
package com.alsara.tm.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class contains methods for logging events or errors in Logcat and saving them on a file.
 * The file can be retrieved for reporting via email.
 */
public class TMprint {

    /**
     * The files live in the app's private files directory, opened through openFileOutput and
     * openFileInput.
     */
    public static final String TMErrorFilename = "TMerror.txt";
    public static final String TMUncaughtErrorFilename = "TMuncaught.txt";
    public static final String TMDebugFilename = "TMdebug.txt";

    /**
     * The d, e, i and v methods differ only in the Logcat level. The file entry is the same for
     * all of them and does not include the tag.
     */
    public static void d(Context ctx, String Tag, String msg) {
        Log.d(Tag, msg);
        appendToDebugFile(ctx, msg);
    }

    public static void e(Context ctx, String Tag, String msg) {
        Log.e(Tag, msg);
        appendToDebugFile(ctx, msg);
    }

    public static void i(Context ctx, String Tag, String msg) {
        Log.i(Tag, msg);
        appendToDebugFile(ctx, msg);
    }

    public static void v(Context ctx, String Tag, String msg) {
        Log.v(Tag, msg);
        appendToDebugFile(ctx, msg);
    }

    private static void appendToDebugFile(Context ctx, String msg) {
        // With a null context, the message goes only to Logcat.
        if (ctx != null) {

            // Trimming runs before the append, so the file stays near the limit plus one new
            // entry.
            shortenDebugFile(ctx, TMDebugFilename);

            Date date = new Date();
            // Each entry is the timestamp line, the message, and a blank line.
            String dateTxt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);

            try {
                OutputStreamWriter out = new OutputStreamWriter(
                        ctx.openFileOutput(TMDebugFilename, Context.MODE_APPEND));
                out.append(dateTxt);
                out.append("\n");
                out.append(msg);
                out.append("\n\n");

                out.close();
            } catch (FileNotFoundException e) {
                writeErrorToFile(ctx, e);
            } catch (IOException e) {
                writeErrorToFile(ctx, e);
            }
        }
    }

    public static void writeErrorToFile(Context ctx, Exception e) {
        // Crashlytics reporting happens first, regardless of whether the file write below
        // succeeds.
        FirebaseUtils.sendFirebaseCrash(e);

        try {
            PrintWriter pw = new PrintWriter(
                    ctx.openFileOutput(
                            TMErrorFilename,
                            Context.MODE_PRIVATE));
            e.printStackTrace(pw);
            pw.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns "" on any failure. A missing file is also passed to writeErrorToFile, which replaces
     * the error file's content.
     */
    private static String readFile(Context ctx, String filename) {
        String ret = "";

        try {
            InputStream inputStream = ctx.openFileInput(filename);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader       = new BufferedReader(inputStreamReader);
                String receiveString               = "";
                StringBuilder stringBuilder         = new StringBuilder();

                // readLine drops line terminators, so each line gets "\n" appended again. The
                // result always ends with a newline when the file is non-empty.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                    stringBuilder.append("\n");
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            writeErrorToFile(ctx, e);
        } catch (IOException e) {
            writeErrorToFile(ctx, e);
        }

        return ret;
    }

    /**
     * Uses the file's last-modified time as the error date. Returns "" when the file does not
     * exist, so that report section has no date line.
     */
    private static String readFileDate(Context ctx, String filename) {

        File file = ctx.getFileStreamPath(filename);

        if (file != null) {
            if (file.exists()) {
                Date date = new Date(file.lastModified());
                String dateTxt = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss").format(date);
                return "Fecha del error: " + dateTxt + "\n\n";
            }
        }
        return "";
    }

    private static void shortenDebugFile(Context ctx, String filename){
        int limit = 6000;
        String txt = readFile(ctx, filename);
        // Example: a 6500-character file keeps its last 6000 characters after the "...OLD
        // ACTIONS..." marker. The cut can fall in the middle of an entry.
        if (txt.length() > limit) {
            String newTxt = "...OLD ACTIONS...\n"
                    + txt.substring(txt.length() - limit);
            try {
                OutputStreamWriter out = new OutputStreamWriter(
                        ctx.openFileOutput(TMDebugFilename, Context.MODE_PRIVATE));
                out.write(newTxt);

                out.close();
            } catch (FileNotFoundException e) {
                writeErrorToFile(ctx, e);
            } catch (IOException e) {
                writeErrorToFile(ctx, e);
            }
        }
    }

    /**
     * Each section is empty when its file is missing. The report therefore still has all three
     * headings.
     */
    public static void sendLogsByEmail(Context ctx) {

        String debugTxt = readFile(ctx, TMDebugFilename);
        String errorTxt = readFile(ctx, TMErrorFilename);
        String errorDate = readFileDate(ctx, TMErrorFilename);

        String uncaughtTxt = readFile(ctx, TMUncaughtErrorFilename);
        String uncaughtDate = readFileDate(ctx, TMUncaughtErrorFilename);

        String fullTxt = "--COMIENZO DE INFORME--\n\n"
                + "1) ACTIVIDAD:\n\n"
                + debugTxt
                + "\n\n2) ÚLTIMO ERROR DETECTADO:\n\n"
                + errorDate
                + errorTxt
                + "\n\n3) ÚLTIMO ERROR NO DETECTADO:\n\n"
                + uncaughtDate
                + uncaughtTxt
                + "\n\n--FIN DE INFORME--\n";

        String[] to = {""};
        String subject = "App TM: informe de utilización y errores";

        // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject and body
        // are passed as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.fromParts("mailto", to[0], null));

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, fullTxt);

        ctx.startActivity(Intent.createChooser(intent, "Seleccione una aplicación para enviar el email"));
    }
}
