package com.alsara.tm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alsara.tm.handlers.UploadHandler;

/**
 * Enabled by UploadHandler while uploads are pending: after a reboot it sets them going again,
 * which re-arms the retry alarm if they still fail.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            UploadHandler.getInstance(context.getApplicationContext(), null).checkFilesToUpload(false);
        }
    }
}
