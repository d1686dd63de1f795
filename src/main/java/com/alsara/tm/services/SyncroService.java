/*
 * A started, non-bindable service. It moves itself to the foreground with an ongoing
 * "Sincronizando..." notification, then asks the shared UploadHandler instance to check for files
 * to upload. Returning START_NOT_STICKY means the system does not restart it after killing it.
 */
package com.alsara.tm.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.alsara.tm.R;
import com.alsara.tm.activities.LoginActivity;
import com.alsara.tm.handlers.UploadHandler;

public class SyncroService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        showNotification();

        // getInstance is called with a null second argument, and checkFilesToUpload receives
        // false.
        UploadHandler uploadHandler = UploadHandler.getInstance(this, null);
        uploadHandler.checkFilesToUpload(false);

        return START_NOT_STICKY;
    }

    private void showNotification(){

        Intent notificationIntent = new Intent(this, LoginActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent.getActivity(this,0,notificationIntent,0);

        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_tm);

        // The notification is built on the channel whose id comes from resources.
        String channelID = getString(R.string.s_firebase_channelid);

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelID)
                .setContentTitle("TM")
                .setContentText("Sincronizando...")
                .setSmallIcon(R.mipmap.ic_launcher_tm)
                .setOngoing(true).build();

        // Foreground id 100. Calling startForeground shows the notification and keeps the service
        // in the foreground while the upload check runs.
        startForeground(100, notification);
    }
}
