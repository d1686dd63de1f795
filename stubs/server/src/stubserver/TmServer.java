// Stand-in for the app's backend and APK host, own code written from the app's callers: one HTTPS
// port on 127.0.0.1 serving the API under /api/ and the APK folder under /apk/, with its data in
// files (seed data copied on first start, then what uploads write).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TmServer {
    // password of the key store and of the trust store (both PKCS12) in the data dir
    public static final String STORE_PASSWORD = "stubpass";
    private static final String SEED_DIR = "stubs/server/seed";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Store store;
    private final File apkDir;

    private TmServer(HttpsServer server, ExecutorService executor, Store store, File apkDir) {
        this.server = server;
        this.executor = executor;
        this.store = store;
        this.apkDir = apkDir;
    }

    public static TmServer start(int port, File dataDir) throws Exception {
        if (!new File(dataDir, "users.json").exists()) {
            File seed = new File(SEED_DIR);
            if (!seed.isDirectory()) {
                throw new IOException("seed data not found: " + seed.getAbsolutePath());
            }
            copyTree(seed, dataDir);
        }
        makeKey(dataDir);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir, "server.p12"))) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        TmServer tm = new TmServer(server, executor, new Store(dataDir), new File(dataDir, "apk"));
        server.createContext("/", tm::handle);
        server.start();
        return tm;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // The trust store (PKCS12, password STORE_PASSWORD) holding the certificate of the stand-in
    // that uses this data dir; it exists once start has run.
    public static File trustStore(File dataDir) {
        return new File(dataDir, "truststore.p12");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        TmServer tm = start(port, dataDir);
        System.out.println("API:         https://127.0.0.1:" + tm.getPort() + "/api/");
        System.out.println("APK listing: https://127.0.0.1:" + tm.getPort() + "/apk/");
        System.out.println("Trust store: " + trustStore(dataDir).getAbsolutePath() + " (PKCS12, password " + STORE_PASSWORD + ")");
        System.out.println("Certificate: " + new File(dataDir, "server.pem").getAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/api/")) {
                Object answer = store.answer(path.substring(5), query(exchange.getRequestURI().getRawQuery()),
                        new String(body, StandardCharsets.UTF_8));
                if (answer == null) {
                    send(exchange, 404, "application/json; charset=utf-8", "{\"respuesta\":\"KO\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/apk") || path.startsWith("/apk/")) {
                apk(exchange, path.equals("/apk") ? "" : path.substring(5));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", (e + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // The APK folder: an HTML listing of its .apk files, or one file, both behind Basic auth.
    private void apk(HttpExchange exchange, String name) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(store.apkCredentials().getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"apk\"");
            send(exchange, 401, "text/plain; charset=utf-8", "Unauthorized\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] names = apkDir.list((dir, n) -> n.endsWith(".apk"));
        List<String> files = Arrays.asList(names == null ? new String[0] : names);
        if (name.isEmpty()) {
            files.sort(null);
            StringBuilder html = new StringBuilder("<html><head><title>Index of /apk/</title></head><body>\n<h1>Index of /apk/</h1>\n");
            for (String file : files) {
                html.append("<a href=\"").append(file).append("\">").append(file).append("</a><br>\n");
            }
            html.append("</body></html>\n");
            send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
        } else if (files.contains(name)) {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(new File(apkDir, name).toPath()));
        } else {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    // Makes the self-signed key of 127.0.0.1 and localhost with keytool, and the trust store and
    // PEM certificate beside it, unless the data dir has them.
    private static synchronized void makeKey(File dataDir) throws IOException, InterruptedException {
        if (new File(dataDir, "server.p12").isFile()) {
            return;
        }
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        String keyStore = new File(dataDir, "server.p12").getPath();
        String pem = new File(dataDir, "server.pem").getPath();
        keytool(keytool, "-genkeypair", "-alias", "tmstub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", STORE_PASSWORD);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "tmstub", "-keystore", keyStore,
                "-storepass", STORE_PASSWORD, "-file", pem);
        keytool(keytool, "-importcert", "-noprompt", "-alias", "tmstub", "-file", pem, "-storetype", "PKCS12",
                "-keystore", trustStore(dataDir).getPath(), "-storepass", STORE_PASSWORD);
    }

    private static void keytool(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        process.getInputStream().transferTo(output);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output.toString(StandardCharsets.UTF_8));
        }
    }

    private static void copyTree(File from, File to) throws IOException {
        to.mkdirs();
        File[] children = from.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                copyTree(child, target);
            } else {
                Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
