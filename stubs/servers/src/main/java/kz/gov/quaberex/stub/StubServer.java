// Common part of the stand-ins for the certificate authority's OCSP responder and TSA, which can't be had here:
// a loopback HTTP server taking a DER request by POST (body) or GET (base64 in the URL) and answering DER.
package kz.gov.quaberex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.Base64;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class StubServer {

    /** Used by instance only: the provider name "BC" belongs to another BouncyCastle in the same JVM. */
    static final Provider PROVIDER = new BouncyCastleProvider();

    private final String contentType;
    private HttpServer server;

    StubServer(String contentType) {
        this.contentType = contentType;
    }

    /** Listens on 127.0.0.1 at port (0 = any free port); returns the base URL, e.g. "http://127.0.0.1:8080/". */
    public synchronized String start(int port) throws IOException {
        // Binds the loopback address only, so unlike the certificate authority's responder and
        // TSA, which are reached over the network, it answers only clients on the same host.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return getUrl();
    }

    public String start() throws IOException {
        return start(0);
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The DER answer to the DER request (empty when the HTTP request held none). */
    abstract byte[] answer(byte[] request) throws Exception;

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] request;
            if ("POST".equals(exchange.getRequestMethod())) {
                request = exchange.getRequestBody().readAllBytes();
            } else if ("GET".equals(exchange.getRequestMethod())) {
                request = fromUrl(exchange.getRequestURI());
            } else {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body;
            try {
                body = answer(request);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /** The request from the query, else from the path after one of its slashes (raw base64 may hold '/'). */
    private static byte[] fromUrl(URI uri) {
        if (uri.getRawQuery() != null) {
            return decode(uri.getRawQuery());
        }
        String path = uri.getRawPath();
        for (int i = path.indexOf('/'); i >= 0; i = path.indexOf('/', i + 1)) {
            byte[] der = decode(path.substring(i + 1));
            if (der.length > 0) {
                return der;
            }
        }
        return new byte[0];
    }

    /** URL-decodes (a raw '+' stays '+') and base64-decodes s; empty unless that gives one DER SEQUENCE. */
    private static byte[] decode(String s) {
        try {
            byte[] der = Base64.getDecoder().decode(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            if (der.length > 0 && der[0] == 0x30) {
                ASN1Primitive.fromByteArray(der);
                return der;
            }
        } catch (IllegalArgumentException | IOException e) {
            // not this part of the URL
        }
        return new byte[0];
    }

    /** RSA: SHA256withRSA, EC: SHA256withECDSA, GOST 34.10-2012: GOST3411-2012-512WITHECGOST3410-2012-512. */
    static String signatureAlgorithm(PrivateKey key) {
        String alg = key.getAlgorithm().toUpperCase();
        return alg.contains("GOST") ? "GOST3411-2012-512WITHECGOST3410-2012-512"
                : alg.startsWith("EC") ? "SHA256withECDSA" : "SHA256withRSA";
    }

    /** The first key entry of a PKCS#12 file. */
    static KeyStore.PrivateKeyEntry load(String file, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12", PROVIDER);
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                return (KeyStore.PrivateKeyEntry) store.getEntry(alias,
                        new KeyStore.PasswordProtection(password.toCharArray()));
            }
        }
        throw new KeyStoreException("No key entry in " + file);
    }
}
