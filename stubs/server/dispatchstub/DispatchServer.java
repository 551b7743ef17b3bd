/*
 * Stand-in for the dispatch company's server (and the backup-check host), which can't be had here.
 * A small HTTPS server on this machine: in-memory state seeded from stubs/server/data.json, every
 * answer computed from that state and from what the app sent, in the app's envelope
 * {"success": ..., "message": ...}. Application errors are HTTP 200 with success false; a missing
 * or stale token is HTTP 401.
 *
 * Usage: java dispatchstub.DispatchServer IP PORT KEYSTORE.p12 PASSWORD DATA.json LOG
 */
package dispatchstub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DispatchServer {
    public static void main(String[] args) throws Exception {
        String ip = args[0];
        int port = Integer.parseInt(args[1]);
        char[] password = args[3].toCharArray();
        Path data = Path.of(args[4]);
        Log.open(Path.of(args[5]));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        State state = new State(() -> JsonParser.parseString(
                Files.readString(data, StandardCharsets.UTF_8)).getAsJsonObject());
        Router router = new Router(state);
        SessionApi.register(router);
        DriverApi.register(router);
        OrderApi.register(router);
        MoneyApi.register(router);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", router);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        Log.line("dispatch stand-in listening on " + ip + ":" + port);
    }

    private DispatchServer() {
    }

    /** Seed data, read again on every reset. */
    interface Seed {
        JsonObject load() throws Exception;
    }
}
