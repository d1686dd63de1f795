package com.alsara.tm;

import android.content.Context;
import android.os.Looper;

import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.UploadHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.TmServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in (stubs/server) with fresh data and points the app at it. The port and
 * the trusted key stay the same for the whole JVM, because the app reads its hosts once.
 */
public final class StandIn {

    private static TmServer server;

    public static void start() throws Exception {
        // stands for the platform's handler, which TMApplication hands uncaught errors on to
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        if (server != null) {
            server.stop();
        }
        String api = System.getProperty("tm.api.url");
        int port = api == null ? 0 : Integer.parseInt(api.replaceAll(".*:(\\d+)/api/", "$1"));
        File dataDir = Files.createTempDirectory("tm-stand-in").toFile();
        server = TmServer.start(port, dataDir);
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
        String answer = new ServiceHandler(context).uploadToServer(jh.createLoginJson(user, password), "login", "", 0);
        LoginHandler lh = new LoginHandler(context);
        lh.saveLoginResultJson(answer);
        lh.anOnlineLoginHasBeenMade();
        lh.saveLoginData(jh.extractLoginJson(answer, password), user);
    }

    /** Forgets the upload queue of an earlier test (a singleton bound to that test's context). */
    public static void resetUploads() throws ReflectiveOperationException {
        Field instance = UploadHandler.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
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
