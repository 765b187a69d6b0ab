/*
 * Stand-in for the vendor's firmware server, which can't be had here: HTTPS on 127.0.0.1:8443
 * serving a folder's files by their path (the indexes firmware/update.json and
 * ota/update3268.json, and the firmware files under firmware/ and AMA_OTA/), 404 for anything
 * else. Its certificate is made at build time (the keystore in -Dstub.keystore); the JVM's hosts
 * file (-Djdk.net.hosts.file=stubs/hosts) points the hosts that the app names here.
 */
package com.quavidex.cchipamaota.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FirmwareServerStandIn {
    /** The folder that the start command and most tests serve. */
    public static final File FIRMWARE = new File(System.getProperty("stub.firmware", "stubs/firmware"));

    private final HttpsServer server;

    private FirmwareServerStandIn(HttpsServer server) {
        this.server = server;
    }

    public static FirmwareServerStandIn start(final File folder) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath());
                boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
                byte[] body = inside && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream output = exchange.getResponseBody()) {
                        output.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
        return new FirmwareServerStandIn(server);
    }

    public void stop() {
        server.stop(0);
    }
}
