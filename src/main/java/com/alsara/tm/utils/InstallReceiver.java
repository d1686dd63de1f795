/*
 * Logs the outcome broadcast by PackageInstaller. A missing status extra reads as -1 and falls
 * into the default branch, which also logs the status message, possibly null.
 */
package com.alsara.tm.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            // Only logged here; this receiver takes no further action on a pending user
            // confirmation.
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Log.d("installer", "pending user action");
                break;

            case PackageInstaller.STATUS_SUCCESS:
                Log.d("installer", "installed");
                break;

            default:
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Log.d("installer", "other: " + message);
                break;
        }
    }
}
