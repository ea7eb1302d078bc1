/*
 * Stand-in for the feeds' real servers (stubs/): serves the files of a folder over HTTPS on
 * 127.0.0.1 port 443, for any host, as <folder>/<host>/<path>. Each answer carries an ETag made
 * from the file's content, and a request whose If-None-Match names the current ETag is answered
 * 304 without a body. The certificate is target/feeds/server.p12, made by build-res.sh; the JVM's
 * jdk.net.hosts.file and javax.net.ssl.trustStore settings point the feed hosts at this server.
 */
package de.dalrenex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer implements HttpHandler {

    private static final String KEYSTORE = "target/feeds/server.p12";
    private static final char[] PASSWORD = "strassen".toCharArray();

    private final File folder;
    private HttpsServer server;

    public FeedServer(File folder) {
        this.folder = folder;
    }

    public FeedServer start() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        File file = new File(new File(folder, host), exchange.getRequestURI().getPath());
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            String eTag = eTag(body);
            exchange.getResponseHeaders().set("ETag", eTag);
            // Only an If-None-Match that equals this one tag exactly gets a 304. A list of tags, a
            // weak W/ form or * gets the full file instead. HTTP treats a match with any tag in
            // the list, compared weakly, or with * as not modified.
            if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
            } else if (head) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
        exchange.close();
    }

    private static String eTag(byte[] body) {
        try {
            StringBuilder result = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) {
                result.append(String.format("%02x", b));
            }
            return result.append('"').toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
