/*
 * A bound service that takes requests from a view as Messenger messages, where the message's what
 * code selects the action. Each incoming message's replyTo is remembered, and answers are sent
 * back to it. For ACCESS, the URL in the "Data" extra is fetched on a worker thread through
 * ServiceHandler. A fresh download is saved as JSON, and the saved copy is used when there is no
 * connection or the download returns null. The result goes back under the same ACCESS code.
 */
package com.alsara.tm.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.alsara.tm.handlers.ServiceHandler;

public class RequestService extends Service {


    //--------------Access Action Types--------------
    public static final int ACCESS = 1;
    //--------------Checklist Action Types--------------
    public static final int CHECKLIST = 2;
    //--------------Cleaning Action Types--------------
    public static final int CLEANING = 3;
    //--------------CreateIncidence Action Types--------------
    public static final int CREATEINCIDENCE = 4;
    //--------------CustomizingActivity Action Types--------------
    public static final int CUSTOMIZING_CUSTOMIZINGS = 5;
    /**
     * Each code is matched against Message.what in IncomingHandler, so all values must stay
     * distinct. The ACCESS reply reuses its request code, so the receiver can tell which request
     * it answers.
     */
    public static final int CUSTOMIZING_REFORMS = 6;
    //--------------DetailChecklistActivity Action Types--------------
    public static final int DETAIL_CHECKLIST = 7;
    //--------------Incidences Action Types--------------
    public static final int INCIDENCES_INCIDENCES = 8;
    public static final int INCIDENCES_CHAPTERS = 9;
    public static final int INCIDENCES_INCIDENCENUMBER = 10;
    //--------------LoginActivity Action Types--------------
    public static final int LOGIN = 11;
    //--------------NewAccess Action Types--------------
    public static final int NEWACCESS_ACCESSTYPES = 12;
    //--------------NewIncidence Action Types--------------
    public static final int NEWINCIDENCE_LIST = 13;
    //--------------NewList Action Types--------------
    public static final int NEWLIST_TYPES = 14;
    //--------------ReceptionCheckList Action Types--------------
    public static final int RECEPTION_CHECKLIST = 15;
    //--------------SelectProduct Action Types--------------
    public static final int SELECTPRODUCT_ZONES = 16;
    public static final int SELECTPRODUCT_PRODUCTS = 17;
    public static final int SELECTPRODUCT_QRRESULT = 18;
    public static final int SELECTPRODUCT_CHOSENPRODUCT = 19;
    //--------------SyncActivity Action Types--------------
    public static final int SYNCACTIVITY_ZONES = 20;
    public static final int SYNCACTIVITY_PRODUCTS = 21;
    public static final int SYNCACTIVITY_DATA = 22;
    public static final int SYNCACTIVITY_CHOSENPRODUCT = 23;
    public static final int SYNCACTIVITY_DOCUMENT = 24;

    //Handler to receive messages from the view
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Overwritten by every incoming message, whatever its code, so a reply goes to the most recent
     * sender.
     */
    private Messenger viewMessenger;

    @Override
    public IBinder onBind(Intent intent) {
        // A client wraps this binder in its own Messenger to send request codes to
        // IncomingHandler.
        return mMessenger.getBinder();
    }

    /**
     * Created with the no-argument Handler constructor during field initialisation, so it
     * processes messages on the looper of the thread that created the service.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // May be null when the sender set no replyTo. In that case getAccess still runs but
            // sends nothing back.
            viewMessenger = msg.replyTo;
            Bundle data = msg.getData();
            String url;
            switch (msg.what) {
                case ACCESS:
                    // The "Data" extra carries the URL. A missing key gives null, and then no
                    // thread is started.
                    url = data.getString("Data");
                    if (url != null) {
                        // The download must not run on the main thread.
                        final String accessUrl = url;
                        new Thread(() -> getAccess(accessUrl)).start();
                    }
                    break;
                case CHECKLIST:

                    break;
                case CLEANING:

                    break;
                case CREATEINCIDENCE:

                    break;
                case CUSTOMIZING_CUSTOMIZINGS:

                    break;
                case CUSTOMIZING_REFORMS:

                    break;
                case DETAIL_CHECKLIST:

                    break;
                case INCIDENCES_INCIDENCES:

                    break;
                case INCIDENCES_CHAPTERS:

                    break;
                case INCIDENCES_INCIDENCENUMBER:

                    break;
                case LOGIN:

                    break;
                case NEWACCESS_ACCESSTYPES:

                    break;
                case NEWINCIDENCE_LIST:

                    break;
                case NEWLIST_TYPES:

                    break;
                case RECEPTION_CHECKLIST:

                    break;
                case SELECTPRODUCT_ZONES:

                    break;
                case SELECTPRODUCT_PRODUCTS:

                    break;
                case SELECTPRODUCT_QRRESULT:

                    break;
                case SELECTPRODUCT_CHOSENPRODUCT:

                    break;
                case SYNCACTIVITY_ZONES:

                    break;
                case SYNCACTIVITY_PRODUCTS:

                    break;
                case SYNCACTIVITY_DATA:

                    break;
                case SYNCACTIVITY_CHOSENPRODUCT:

                    break;
                case SYNCACTIVITY_DOCUMENT:

                    break;
                default:
                    // Codes outside the known set go to the base Handler, which takes no action on
                    // them.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Runs on the worker thread. Example: offline, the cached JSON for url is returned. Online
     * with a download that returns null, the cache is read instead. Online with a successful
     * download, the text is saved and then returned directly.
     */
    public void getAccess(String url) {
        ServiceHandler sh = new ServiceHandler(this);
        String result = null;

        // Try to download, if error then load from saved
        boolean connection = sh.internetConnection();
        if (connection) {
            result = sh.downloadUrl(url);
            if (result != null)
                sh.saveJson(this, url, result, "");
        }
        // Also covers a failed download, not only the offline case. If loadJson yields null as
        // well, the reply carries a null "Result".
        if (result == null) {
            result = sh.loadJson(this, url, "");
        }

        if (viewMessenger != null) {
            // arg1 and arg2 are unused and set to zero. The payload travels only in the "Result"
            // string of the bundle.
            Message respuesta = Message.obtain(null, ACCESS, 0, 0);
            Bundle datos = new Bundle();
            datos.putString("Result", result);
            respuesta.setData(datos);
            try {
                // Fails with RemoteException if the receiving side is gone. The error is only
                // printed, and the result is dropped.
                viewMessenger.send(respuesta);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
