/*
 * Runs OCSPUtil.verify against a test CA and its OCSP endpoint, covering good, revoked and unknown
 * answers. It tries both request methods, with and without a nonce, and the rules for the
 * responder certificate. A null result means good, while revoked and unknown answers come back as
 * status objects. A responder that breaks the rules makes verify throw ProviderUtilException with
 * OCSP_RESPONSE_NOT_VERIFIED. The CA is started once for the class and closed after all tests.
 */
package kz.gov.quaberex.provider.utils;

import static kz.gov.quaberex.reference.KNCAServiceRequestMethod.GET;
import static kz.gov.quaberex.reference.KNCAServiceRequestMethod.POST;
import static kz.gov.quaberex.reference.KalkanHashAlgorithm.HASH_SHA1;
import static kz.gov.quaberex.reference.KalkanHashAlgorithm.HASH_SHA256;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.TestCa;
import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.ocsp.RevokedStatus;
import kz.gov.quaberex.kalkan.ocsp.UnknownStatus;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.stub.OcspResponderStub;

class OCSPUtilTest {

    private static TestCa pki;
    private static URL url;
    private static X509Certificate good;
    private static X509Certificate revoked;

    @BeforeAll
    static void start() throws Exception {
        pki = new TestCa();
        url = new URL(pki.ocspUrl);
        good = pki.user("CN=Good").build();
        revoked = pki.revoke(pki.user("CN=Revoked").build());
    }

    @AfterAll
    static void stop() {
        pki.close();
    }

    @Test
    void answersGoodRevokedAndUnknownByGetAndPostWithAndWithoutNonce() throws Exception {
        // Good answers: first a SHA-256 request by POST with a nonce, then a SHA-1 request by GET
        // without one, both returning null.
        assertNull(OCSPUtil.verify(good, pki.ca, url, HASH_SHA256, POST, true, TestCa.KALKAN));
        assertNull(OCSPUtil.verify(good, pki.ca, url, HASH_SHA1, GET, false, TestCa.KALKAN));

        // The cast itself asserts that a revoked answer comes back as RevokedStatus.
        RevokedStatus status = (RevokedStatus) OCSPUtil.verify(revoked, pki.ca, url, HASH_SHA1, GET, true, TestCa.KALKAN);
        assertEquals(CRLReason.keyCompromise, status.getRevocationReason());

        // The intermediate CA as its own responder, answering for the root's certificates only.
        OcspResponderStub caResponder = new OcspResponderStub(pki.caKey.getPrivate(), pki.ca, pki.root);
        try {
            // The responder is reached at the path ocsp under the address that start returns.
            URL caUrl = new URL(caResponder.start() + "ocsp");
            // This responder has no record of certificates issued by the intermediate CA, so it
            // answers unknown, which verify returns instead of throwing.
            assertTrue(OCSPUtil.verify(good, pki.ca, caUrl, HASH_SHA1, POST, false, TestCa.KALKAN) instanceof UnknownStatus);
        } finally {
            // Stopped in finally so a failed assertion does not leave the responder running for
            // later tests.
            caResponder.stop();
        }

        // The CA answering for itself, with no certificate in the response.
        OcspResponderStub caItself = new OcspResponderStub(pki.caKey.getPrivate(), pki.ca, pki.ca).withoutCerts();
        try {
            // Accepted as good although the answer carries no certificate, because the given CA's
            // own key signed it.
            assertNull(OCSPUtil.verify(good, pki.ca, new URL(caItself.start()), HASH_SHA1, POST, false, TestCa.KALKAN));
        } finally {
            caItself.stop();
        }
    }

    @Test
    void rejectsAResponderNotIssuedByTheGivenCaOrNotValidForOcspSigning() throws Exception {
        // Another CA, and one with the intermediate's name but another key.
        X509Certificate namesake = TestPki.cert("CN=Test CA", pki.rootKey.getPublic()).ca().build(pki.rootKey.getPrivate());
        // Both must be rejected. The root did not issue the responder certificate, and the
        // namesake has the intermediate's name but a key that does not verify it.
        for (X509Certificate caCert : new X509Certificate[] {pki.root, namesake}) {
            ProviderUtilException e = assertThrows(ProviderUtilException.class,
                    () -> OCSPUtil.verify(good, caCert, url, HASH_SHA1, POST, false, TestCa.KALKAN));
            assertEquals(ProviderUtilExceptionCode.OCSP_RESPONSE_NOT_VERIFIED, e.getCode());
        }

        // Issued by the CA, but without the OCSP-signing usage, or expired.
        X509Certificate[] responders = {pki.user("CN=No OCSP usage").build(),
                pki.user("CN=Expired OCSP").extKeyUsage(false, KeyPurposeId.id_kp_OCSPSigning)
                        .validity(TestCa.hoursFromNow(-12), TestCa.hoursFromNow(-1)).build()};
        for (X509Certificate responder : responders) {
            // Each answer is signed with pki.userKey; the responder certificate in it lacks
            // OCSP-signing usage or has expired.
            OcspResponderStub stub = new OcspResponderStub(pki.userKey.getPrivate(), responder, pki.ca);
            try {
                URL stubUrl = new URL(stub.start());
                ProviderUtilException e = assertThrows(ProviderUtilException.class,
                        () -> OCSPUtil.verify(good, pki.ca, stubUrl, HASH_SHA1, POST, false, TestCa.KALKAN));
                assertEquals(ProviderUtilExceptionCode.OCSP_RESPONSE_NOT_VERIFIED, e.getCode());
            } finally {
                stub.stop();
            }
        }
    }
}
