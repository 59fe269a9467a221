/*
 * Tests the AKKZIDCardStore keystore type of the Kalkan provider against a PKCS#12 card image. The
 * setup writes one self-signed RSA certificate and its key under the alias auth. Each test then
 * loads the store from a stream carrying the image's path, checks aliases and certificates, and
 * checks that a wrong PIN or a null stream fails.
 */
package kz.gov.quaberex.kalkan.pcsc.keystores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The card image is a PKCS#12 file named by the terminal name, its PIN the file's password. */
class AKKZIDCardStoreTest {
    private static final char[] PIN = "123456".toCharArray();

    @TempDir
    static Path dir;
    static X509Certificate cert;
    static Path card;

    @BeforeAll
    static void card() {
        // Registered once for the class, so that KeyStore.getInstance can find the type by
        // provider name in every test.
        Security.addProvider(new KalkanProvider());
        KeyPair keys = TestPki.rsa();
        cert = TestPki.cert("CN=Card Holder,SERIALNUMBER=IIN123456789012,C=KZ", keys.getPublic()).build(keys.getPrivate());
        card = TestPki.pkcs12(dir.resolve("card.p12"), "auth", PIN, keys.getPrivate(), cert);
    }

    private static InputStream terminal(Path image) {
        // The stream holds the image's path encoded with the platform default charset, not the
        // file contents.
        return new ByteArrayInputStream(image.toString().getBytes());
    }

    @Test
    void loadsTheCardListsItsAliasAndCertificateThenReleasesIt() throws Exception {
        KeyStore store = KeyStore.getInstance("AKKZIDCardStore", KalkanProvider.PROVIDER_NAME);
        store.load(terminal(card), PIN);

        assertEquals(List.of("auth"), Collections.list(store.aliases()));
        assertEquals(cert, store.getCertificate("auth"));
        assertNull(store.getCertificate("other"));
        // store(null, null) must complete without an exception, ending the use of the card.
        store.store(null, null);
    }

    @Test
    void wrongPinOrNoTerminalFailsTheLoad() throws Exception {
        KeyStore store = KeyStore.getInstance("AKKZIDCardStore", KalkanProvider.PROVIDER_NAME);

        // A wrong PIN and a null stream must both surface as IOException from load.
        assertThrows(IOException.class, () -> store.load(terminal(card), "000000".toCharArray()));
        assertThrows(IOException.class, () -> store.load(null, PIN));
    }
}
