/*
 * Logs each alarm broadcast and starts SyncroService. An IllegalStateException from startService
 * is logged instead of crashing the receiver. Newer Android versions throw it when background
 * service starts are not allowed.
 */
package com.alsara.tm.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alsara.tm.services.SyncroService;
import com.alsara.tm.utils.TMprint;

public class AlarmHandler  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {

        TMprint.d(context,"TM", "alarmFired!!!");

        // start the service
        try {
            context.startService(new Intent(context, SyncroService.class));
        } catch (IllegalStateException e) {
            TMprint.d(context, "TM", "AlarmHandler onReceive IllegalStateException.");
        }

    }
}
