/*
 * Robolectric tests for the upload queue. Accesses are queued through JsonHandler, then
 * UploadHandler, the retry alarm, SyncroService and BootReceiver are driven, and the results are
 * checked against the accesses that ServiceHandler reads back from the server. Each test starts
 * from StandIn.resetApp with user sac logged in. A test goes offline by setting the shadow
 * ConnectivityManager's active network to null and comes back online by restoring the NetworkInfo
 * saved in setUp. The tests expect a failed check to arm a repeating alarm and enable
 * BootReceiver, and a later check that finds the queue empty to cancel the alarm and disable the
 * receiver. The last test drives TaskRunner directly.
 */
package com.alsara.tm.handlers;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alsara.tm.BuildConfig;
import com.alsara.tm.R;
import com.alsara.tm.StandIn;
import com.alsara.tm.activities.LoginActivity;
import com.alsara.tm.model.Access;
import com.alsara.tm.receivers.BootReceiver;
import com.alsara.tm.services.SyncroService;
import com.alsara.tm.utils.TaskRunner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the upload queue, retried each minute through the alarm and SyncroService, and after a boot. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

    private Application app;
    /**
     * The active network as read in setUp, kept so setOnline(true) can put it back after a test
     * has replaced it with null.
     */
    private NetworkInfo network;
    private AlarmManager alarms;
    private ComponentName bootReceiver;

    /**
     * Runs once for the whole class, while the per-test state is rebuilt in setUp.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        // The reset comes before the login, so every test begins logged in as sac with the
        // password that queueAccess uses by default.
        StandIn.resetApp();
        app = RuntimeEnvironment.getApplication();
        StandIn.logIn(app, "sac", "sac1234");
        // Read while still online, because setOnline(false) overwrites the shadow's active network
        // with null and this is the only copy left to restore.
        network = connectivity().getActiveNetworkInfo();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        bootReceiver = new ComponentName(app, BootReceiver.class);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setOnline(boolean online) {
        // A null active network is how these tests model being offline.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    /** Queues a new access for the product as AccessActivity does, and returns its details text. */
    private String queueAccess(long orcId) {
        // Uses the password of the logged-in user; aRefusedUploadStaysQueuedAndArmsTheAlarm passes
        // a different one to get an upload the server refuses.
        return queueAccess(orcId, "sac1234");
    }

    private String queueAccess(long orcId, String password) {
        // The nanosecond time makes each details text unique, so a test can search the server's
        // answer for this one access even when several are queued for the same product.
        String details = "acceso " + System.nanoTime();
        // Valid from now until one hour later (3600000 ms).
        Access access = new Access(new Date(), new Date(System.currentTimeMillis() + 3600000L), "Caja de llaves", details,
                "600000000", "sac", "MLOPEZ", 0, 0);
        // The access is only queued here; pendingFilesAreSentByTheUploadHandler shows two such
        // calls giving two pending entries before any upload runs.
        new JsonHandler(app).createJsonToUploadAccess(access, orcId, "sac", password);
        return details;
    }

    private List<String> pending() {
        // The queued entries as UploadHandler lists them; an entry can be read back with
        // TMFileHandler.readTxtFile, as the refused-upload test does.
        return UploadHandler.getInstance(app, null).checkPendingUploads();
    }

    private String accessesOnServer(long orcId) {
        // The server's raw answer for the product, which the tests search as plain text for a
        // details string.
        return new ServiceHandler(app).downloadUrl("tmSACAccesoVivienda?itemid=" + orcId);
    }

    private int bootReceiverState() {
        // One of PackageManager's COMPONENT_ENABLED_STATE values. The tests expect ENABLED while
        // an upload waits and DISABLED once a check finds the queue empty.
        return app.getPackageManager().getComponentEnabledSetting(bootReceiver);
    }

    /** Offline, a check of the queue fails and arms the alarm. */
    private ShadowAlarmManager.ScheduledAlarm failOffline() throws InterruptedException {
        setOnline(false);
        UploadHandler.getInstance(app, null).checkFilesToUpload(false);
        // The test waits for the alarm to appear because the check is not expected to have
        // finished when checkFilesToUpload returns.
        StandIn.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // Back online before returning, so whatever the caller fires next can reach the server.
        setOnline(true);
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    /** The alarm goes off: its broadcast reaches AlarmHandler, which starts SyncroService; the service runs. */
    private SyncroService fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent only queues the broadcast; idling the main looper delivers it.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records startService calls instead of running them, so the test takes the
        // recorded intent and builds the service from it by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncroService.class.getName(), started.getComponent().getClassName());
        // create followed by startCommand runs the service as the system would, with flags 0 and
        // start id 1.
        return Robolectric.buildService(SyncroService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void pendingFilesAreSentByTheUploadHandler() throws Exception {
        String first = queueAccess(10103);
        String second = queueAccess(10103);
        // Two accesses for the same product give two separate queue entries.
        assertEquals(2, pending().size());
        UploadHandler.getInstance(app, null).checkFilesToUpload(false);
        StandIn.waitFor(() -> pending().isEmpty());
        String server = accessesOnServer(10103);
        assertTrue(server.contains(first) && server.contains(second));
        // A fully successful upload is expected to leave no retry alarm armed.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void aFailedUploadIsRetriedByTheAlarmThroughSyncroService() throws Exception {
        // The launcher activity is set up before anything is queued, as it would be on a real
        // start.
        Robolectric.buildActivity(LoginActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)).setup();
        String details = queueAccess(10103);
        ShadowAlarmManager.ScheduledAlarm alarm = failOffline();
        // The retry is expected as a wake-up alarm on elapsed time that repeats every 60000 ms,
        // which is once a minute.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(1, pending().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        SyncroService service = fire(alarm);
        // The service is expected to run in the foreground with a notification on the channel
        // named by s_firebase_channelid, and that channel must exist in NotificationManager.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        String channel = app.getString(R.string.s_firebase_channelid);
        assertEquals(channel, notification.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel));
        StandIn.waitFor(() -> pending().isEmpty());
        assertTrue(accessesOnServer(10103).contains(details));
        // Once the queue is empty, the service is expected to stop itself, which Robolectric
        // records as a stopped service.
        assertEquals(SyncroService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // the next tick finds nothing to send: the alarm is cancelled and the boot receiver disabled
        fire(shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void afterABootTheReceiverSendsThePendingFiles() throws Exception {
        String details = queueAccess(10103);
        // The returned alarm is not needed here; only the armed alarm and the enabled receiver it
        // leaves behind matter.
        failOffline();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        // the device restarts: a new process, no alarms, and the boot broadcast
        StandIn.resetApp();
        // The armed alarm is cancelled by hand, so the boot broadcast is the only thing left that
        // can trigger the upload.
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to BootReceiver, which is enabled at this point, as
        // asserted above.
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.waitFor(() -> pending().isEmpty());
        assertTrue(accessesOnServer(10103).contains(details));

        // the queue is checked again (e.g. the menu opens) and finds it empty
        UploadHandler.getInstance(app, null).checkFilesToUpload(false);
        // No wait before this assertion: with the queue already empty, the receiver is expected to
        // be disabled before checkFilesToUpload returns.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void aSecondFailureArmsTheAlarmAgain() throws Exception {
        queueAccess(10103);
        // First round: fail offline, let the alarm run SyncroService until the queue is empty,
        // then fire one more tick, which finds nothing and cancels the alarm.
        fire(failOffline());
        StandIn.waitFor(() -> pending().isEmpty());
        fire(shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // A new failure after the alarm was cancelled must arm it and enable the receiver again.
        queueAccess(10103);
        failOffline();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
    }

    @Test
    public void aRefusedUploadStaysQueuedAndArmsTheAlarm() throws Exception {
        // Queued with a password the server does not accept, so this upload is refused while the
        // next one goes through.
        String refused = queueAccess(10103, "old password");
        String accepted = queueAccess(10103);
        UploadHandler.getInstance(app, null).checkFilesToUpload(false);
        // Both outcomes are awaited together: one entry left in the queue and an alarm armed for
        // the retry.
        StandIn.waitFor(() -> pending().size() == 1 && shadowOf(alarms).peekNextScheduledAlarm() != null);
        String server = accessesOnServer(10103);
        assertTrue(server.contains(accepted));
        assertFalse(server.contains(refused));
        // The single entry left is the refused access, read back from its queued file.
        assertTrue(new TMFileHandler(app).readTxtFile(pending().get(0)).contains(refused));
    }

    @Test
    public void aFailingTaskFailsOnTheMainThreadAndACancelledOneGivesNoResult() throws Exception {
        List<String> results = new ArrayList<>();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The input picks the path: slow blocks until released, broken throws, and any other value
        // is returned and collected by onPostExecute.
        class Task extends TaskRunner<String, String> {
            @Override
            protected String doInBackground(String[] params) {
                // started tells the test that the slow task is inside doInBackground; release lets
                // it finish after the test has cancelled it.
                if (params[0].equals("slow")) {
                    started.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                if (params[0].equals("broken")) {
                    throw new IllegalStateException(params[0]);
                }
                return params[0];
            }

            @Override
            protected void onPostExecute(String result) {
                results.add(result);
            }
        }
        new Task().executeUpload("broken");
        // A condition that never holds means waitFor can only end by throwing; the test expects it
        // to rethrow the task's exception with the message broken.
        assertEquals("broken", assertThrows(IllegalStateException.class, () -> StandIn.waitFor(() -> false)).getMessage());

        Task slow = new Task();
        slow.executeUpload("slow");
        new Task().executeUpload("next");
        started.await();
        // Cancelled while still blocked; after release it returns slow, which must not reach
        // onPostExecute.
        slow.cancel(false);
        release.countDown();
        StandIn.waitFor(() -> results.contains("next"));
        // Only next was posted, so the cancelled task delivered no result.
        assertEquals(Arrays.asList("next"), results);
    }
}
