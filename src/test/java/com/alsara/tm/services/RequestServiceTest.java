/*
 * Robolectric tests of RequestService's Messenger protocol and of InstallReceiver. bind registers
 * the binder from the service's onBind with Robolectric, so that bindService hands it to the
 * connection. ask then sends an ACCESS message carrying a url under Data and collects the one
 * reply on a main-looper Handler. The install test sends three statuses straight to the receiver's
 * component and compares what it logs under the installer tag.
 */
package com.alsara.tm.services;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.alsara.tm.StandIn;
import com.alsara.tm.utils.InstallReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the bound request service and the install status receiver. */
@RunWith(RobolectricTestRunner.class)
public class RequestServiceTest {

    /**
     * Every reply received, each one copied, because the Message passed to handleMessage is
     * recycled once it returns.
     */
    private final List<Message> replies = new ArrayList<>();
    /**
     * Replies are handled on the main looper, so the list is only added to on the thread the test
     * itself runs on.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    });

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    /** Binds the service as a client does and returns the Messenger it hands out. */
    private Messenger bind(Application app) {
        Intent intent = new Intent(app, RequestService.class);
        // setupService creates the service; its onBind result is then registered for this intent,
        // so bindService hands that binder to the connection below.
        RequestService service = Robolectric.setupService(RequestService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RequestService.class), service.onBind(intent));
        // A one-slot array lets the anonymous connection pass the Messenger back out.
        Messenger[] bound = new Messenger[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric posts onServiceConnected to the main looper, so it runs only once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(bound[0]);
        return bound[0];
    }

    private String ask(Messenger service, String url) throws Exception {
        Message request = Message.obtain(null, RequestService.ACCESS);
        Bundle data = new Bundle();
        // The service reads the url from the Data key and answers under the Result key.
        data.putString("Data", url);
        request.setData(data);
        request.replyTo = replyTo;
        // Cleared before sending, so a reply left over from an earlier request cannot satisfy the
        // wait below.
        replies.clear();
        service.send(request);
        // the service answers from another thread
        StandIn.waitFor(() -> !replies.isEmpty());
        // Exactly one reply per request, and it carries the ACCESS code back.
        assertEquals(1, replies.size());
        assertEquals(RequestService.ACCESS, replies.get(0).what);
        return replies.get(0).getData().getString("Result");
    }

    @Test
    public void accessRequestIsAnsweredFromTheServerOrTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Messenger service = bind(app);
        // Online, the answer is the server's JSON array for product 10101.
        String online = ask(service, "tmSACAccesoVivienda?itemid=10101");
        assertTrue(online, online.startsWith("[") && online.contains("Llave en oficina"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        String offline = ask(service, "tmSACAccesoVivienda?itemid=10101");
        // Offline, the answer is expected to be the earlier online answer kept in a cache,
        // prefixed with <<<.
        assertTrue(offline, offline.startsWith("<<<") && offline.endsWith(online));
        // nothing downloaded and nothing cached: the reply carries no result
        assertNull(ask(service, "tmSACAccesoVivienda?itemid=10102"));
    }

    @Test
    public void installReceiverIsRegisteredAndLogsTheStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName(app, InstallReceiver.class);
        // getReceiverInfo throws NameNotFoundException unless the receiver is declared, so this
        // call alone checks that it is registered.
        assertNotNull(app.getPackageManager().getReceiverInfo(receiver, 0));

        int[] statuses = {PackageInstaller.STATUS_PENDING_USER_ACTION, PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE};
        for (int status : statuses) {
            // Explicit broadcasts to the receiver's component, each with a status and the same
            // message; only the failure status is expected to log that message.
            app.sendBroadcast(new Intent().setComponent(receiver).putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERSION_DOWNGRADE"));
        }
        // Idling delivers the three broadcasts in the order they were sent, which fixes the order
        // of the log entries compared below.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("installer")) {
            logged.add(item.msg);
        }
        assertEquals(List.of("pending user action", "installed", "other: INSTALL_FAILED_VERSION_DOWNGRADE"), logged);
    }
}
