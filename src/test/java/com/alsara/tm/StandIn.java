package com.alsara.tm;

import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.UploadHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.TmServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in (stubs/server) with fresh data and points the app at it. The port and
 * the trusted key stay the same for the whole JVM, because the app reads its hosts once.
 */
public final class StandIn {

    private static final String RUNNING = "tm.stand-in.stop";

    public static void start() throws Exception {
        // stands for the platform's handler, which TMApplication hands uncaught errors on to
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        // a test class of another configuration runs in a sandbox of its own, with its own copy of
        // this class: the stand-in that runs is found through the JVM's properties
        Object running = System.getProperties().get(RUNNING);
        if (running != null) {
            ((Runnable) running).run();
        }
        String api = System.getProperty("tm.api.url");
        int port = api == null ? 0 : Integer.parseInt(api.replaceAll(".*:(\\d+)/api/", "$1"));
        File dataDir = Files.createTempDirectory("tm-stand-in").toFile();
        if (api != null) {
            // the key that the JVM trusts since the first start
            for (File key : new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile().listFiles()) {
                if (key.getName().matches("server\\.p12|truststore\\.p12|server\\.pem")) {
                    Files.copy(key.toPath(), new File(dataDir, key.getName()).toPath());
                }
            }
        }
        TmServer server = TmServer.start(port, dataDir);
        System.getProperties().put(RUNNING, (Runnable) server::stop);
        if (api == null) {
            String base = "https://127.0.0.1:" + server.getPort();
            System.setProperty("tm.api.url", base + "/api/");
            System.setProperty("tm.apk.url", base + "/apk/");
            System.setProperty("tm.apk.download.url", base + "/apk/");
            System.setProperty("javax.net.ssl.trustStore", TmServer.trustStore(dataDir).getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", TmServer.STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
    }

    /**
     * Logs the user in as the app does (the stand-in's login answer saved by LoginHandler, as
     * MenuActivity does), so that screens opened directly find a user.
     */
    public static void logIn(Context context, String user, String password) {
        JsonHandler jh = new JsonHandler(context);
        String answer = new ServiceHandler(context).uploadToServer(jh.createLoginJson(user, password), "login", "", ServiceHandler.RETURN_TYPE_JSON);
        LoginHandler lh = new LoginHandler(context);
        lh.saveLoginResultJson(answer);
        lh.anOnlineLoginHasBeenMade();
        lh.saveLoginData(jh.extractLoginJson(answer, password), user);
    }

    /**
     * Forgets what static caches keep of an earlier test's app, whose folders Robolectric has since
     * replaced: the upload queue (a singleton bound to that app) and FileProvider's folders.
     */
    @SuppressWarnings("unchecked")
    public static void resetApp() throws ReflectiveOperationException {
        Field instance = UploadHandler.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<String, Object>) folders.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
