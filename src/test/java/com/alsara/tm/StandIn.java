package com.alsara.tm;

import android.os.Looper;

import java.io.File;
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
