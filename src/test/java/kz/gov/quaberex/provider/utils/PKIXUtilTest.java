/*
 * Exercises PKIXUtil path validation over a three-level test hierarchy of root, intermediate CA
 * and user certificates. Its chained options cover extra checkers, OCSP, CRLs, accepting expired
 * certificates and the check date, and the static validate forms are tested too. Failures surface
 * as ProviderUtilException with a code. For OCSP, the KalkanException code is found by walking the
 * cause chain. The responder address comes from the certificate's access extension or from a
 * system property. The property is cleared after each test so a setting never leaks into the next,
 * and the CA starts once for the class.
 */
package kz.gov.quaberex.provider.utils;

import static kz.gov.quaberex.TestCa.hoursFromNow;
import static kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kz.gov.quaberex.TestCa;
import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.OCSPCode;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.pkix.checker.KNCAOCSPChecker;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.stub.OcspResponderStub;

class PKIXUtilTest {

    private static final String URL_PROP = KNCAOCSPChecker.OCSP_RESPONDER_URL_PROP;
    private static TestCa pki;
    private static X509Certificate user;
    private static X509Certificate revoked;

    @BeforeAll
    static void start() throws Exception {
        pki = new TestCa();
        user = pki.user("CN=User").ocspUrl(pki.ocspUrl).build();
        // Built without an OCSP address, unlike user, so an OCSP check of it can reach a responder
        // only through the system property.
        revoked = pki.revoke(pki.user("CN=Revoked").build());
    }

    @AfterAll
    static void stop() {
        pki.close();
    }

    @AfterEach
    void clearResponderUrl() {
        System.clearProperty(URL_PROP);
    }

    /** The OCSP code of the KalkanException the failure carries. */
    private static OCSPCode ocspCode(Throwable e) {
        // Follows each cause in turn; for example, a ProviderUtilException caused by an exception
        // caused by a KalkanException yields that KalkanException's code. Returns null when no
        // cause is a KalkanException.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof KalkanException) {
                return ((KalkanException) t).getErrorCode();
            }
        }
        return null;
    }

    private static ProviderUtilExceptionCode failure(Executable call) {
        // Asserts that the call throws ProviderUtilException and hands back only its code for
        // comparison.
        return assertThrows(ProviderUtilException.class, call).getCode();
    }

    @Test
    void buildsTheThreeLevelChainTargetFirstThroughTheExtraCheckers() throws Exception {
        List<Certificate> checked = new ArrayList<>();
        // Records each certificate it is handed. Reporting no forward-checking support makes PKIX
        // pass certificates starting next to the trust anchor and ending at the target.
        PKIXCertPathChecker recorder = new PKIXCertPathChecker() {
            @Override
            public void init(boolean forward) {
            }

            @Override
            public boolean isForwardCheckingSupported() {
                return false;
            }

            @Override
            public Set<String> getSupportedExtensions() {
                // Null declares that this checker handles no critical extensions.
                return null;
            }

            @Override
            public void check(Certificate cert, Collection<String> unresolvedCritExts) {
                checked.add(cert);
            }
        };
        PKIXUtil util = new PKIXUtil(user, pki.caCerts()).withDate(new Date()).withExtraCheckers(List.of(recorder));
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) util.validate();

        // The chain ends with the root, while the cert path leaves the root out because it is the
        // trust anchor.
        assertEquals(List.of(user, pki.ca, pki.root), util.getCertificateChain());
        assertEquals(pki.root, result.getTrustAnchor().getTrustedCert());
        assertEquals(List.of(user, pki.ca), result.getCertPath().getCertificates());
        // Intermediate first, then user, matching the reverse order described at the checker.
        assertEquals(List.of(pki.ca, user), checked);
    }

    @Test
    void withOcspAsksTheResponderOfTheCertificateOrOfTheProperty() throws Exception {
        // Passes by reaching the responder named in user's access extension.
        new PKIXUtil(user, pki.caCerts()).withOCSP().validate();
        // revoked has no access extension and no property is set, so the OCSP step fails with
        // AUTH_INFO_ACCESS_NOT_FOUND before any status is asked for.
        assertEquals(OCSPCode.AUTH_INFO_ACCESS_NOT_FOUND, ocspCode(assertThrows(ProviderUtilException.class,
                () -> new PKIXUtil(revoked, pki.caCerts()).withOCSP().validate())));

        // With the property set, the same certificate now reaches the responder, and its revoked
        // status becomes a path-building failure.
        System.setProperty(URL_PROP, pki.ocspUrl);
        ProviderUtilException e = assertThrows(ProviderUtilException.class,
                () -> new PKIXUtil(revoked, pki.caCerts()).withOCSP().validate());
        assertEquals(CERTPATH_BUILDING_FAILURE, e.getCode());
        assertEquals(OCSPCode.STATUS_REVOKED, ocspCode(e));
    }

    @Test
    void ocspCheckerByPostWithNonceAndItsResponderRules() throws Exception {
        Map<X500Principal, X509Certificate> cas = Map.of(pki.ca.getSubjectX500Principal(), pki.ca,
                pki.root.getSubjectX500Principal(), pki.root);
        // Checks by POST with a SHA-256 request and fixed nonce bytes, finding issuers through the
        // map keyed by subject principal.
        KNCAOCSPChecker checker = new KNCAOCSPChecker(cas, KalkanHashAlgorithm.HASH_SHA256.getId(), "POST",
                new byte[] {1, 2, 3, 4}, KalkanProvider.PROVIDER_NAME);
        // Passes before the property is set, through user's own access extension.
        new PKIXUtil(user, pki.caCerts()).withExtraCheckers(List.of(checker)).validate();
        System.setProperty(URL_PROP, pki.ocspUrl);
        assertEquals(OCSPCode.STATUS_REVOKED, ocspCode(assertThrows(ProviderUtilException.class,
                () -> new PKIXUtil(revoked, pki.caCerts()).withExtraCheckers(List.of(checker)).validate())));

        // A responder answering for the root's certificates only, one without the no-check extension, and one of
        // the root's answering for the intermediate's certificates.
        X509Certificate plain = pki.user("CN=Plain OCSP").extKeyUsage(false, KeyPurposeId.id_kp_OCSPSigning).build();
        X509Certificate rootOcsp = TestPki.cert("CN=Root OCSP", pki.userKey.getPublic())
                .issuer(pki.root, pki.rootKey.getPrivate()).extKeyUsage(false, KeyPurposeId.id_kp_OCSPSigning)
                .ocspNoCheck().build();
        OcspResponderStub[] stubs = {new OcspResponderStub(pki.userKey.getPrivate(), pki.ocspCert, pki.root),
                new OcspResponderStub(pki.userKey.getPrivate(), plain, pki.ca),
                new OcspResponderStub(pki.userKey.getPrivate(), rootOcsp, pki.ca)};
        OCSPCode[] expected = {OCSPCode.STATUS_UNKNOWN, OCSPCode.NOCHECK_EXT_NOT_FOUND,
                OCSPCode.OCSP_CERT_ISSUER_NOT_FOUND};
        for (int i = 0; i < stubs.length; i++) {
            // The property takes precedence over user's access extension, so each run reaches
            // responder i, whose answer must give expected[i].
            System.setProperty(URL_PROP, stubs[i].start());
            try {
                ProviderUtilException e = assertThrows(ProviderUtilException.class,
                        () -> new PKIXUtil(user, pki.caCerts()).withOCSP().validate());
                assertEquals(expected[i], ocspCode(e));
            } finally {
                stubs[i].stop();
            }
        }
    }

    @Test
    void withCrlRejectsAListedSerialAndAStaleCrl() throws Exception {
        X509CRL rootCrl = pki.crl(pki.root, hoursFromNow(1));
        // Each CRL stays current for another hour, and neither lists revoked's serial, so revoked
        // validates: the CRL check goes only by the lists.
        new PKIXUtil(revoked, pki.caCerts()).withCRL(List.of(pki.crl(pki.ca, hoursFromNow(1)), rootCrl)).validate();

        // This CRL lists user's serial, so the path for user fails.
        X509CRL listing = pki.crl(pki.ca, hoursFromNow(1), user.getSerialNumber());
        assertEquals(CERTPATH_BUILDING_FAILURE,
                failure(() -> new PKIXUtil(user, pki.caCerts()).withCRL(List.of(listing, rootCrl)).validate()));
        // A next update one hour in the past makes the CRL stale, which is reported as
        // OUTDATED_CRL rather than a path failure.
        assertEquals(OUTDATED_CRL, failure(() -> new PKIXUtil(user, pki.caCerts())
                .withCRL(List.of(pki.crl(pki.ca, hoursFromNow(-1)), rootCrl)).validate()));
    }

    @Test
    void allowExpiredAndTheCheckDate() throws Exception {
        // Valid from twelve hours ago until one hour ago.
        X509Certificate expired = pki.user("CN=Expired").validity(hoursFromNow(-12), hoursFromNow(-1)).build();
        assertEquals(CERTPATH_BUILDING_FAILURE, failure(() -> new PKIXUtil(expired, pki.caCerts()).validate()));
        // allowExpired accepts it, and a check date two hours back falls inside its window.
        // Combining allowExpired with an explicit current date still fails.
        new PKIXUtil(expired, pki.caCerts()).allowExpired().validate();
        new PKIXUtil(expired, pki.caCerts()).withDate(hoursFromNow(-2)).validate();
        assertEquals(CERTPATH_BUILDING_FAILURE,
                failure(() -> new PKIXUtil(expired, pki.caCerts()).allowExpired().withDate(new Date()).validate()));
    }

    @Test
    void reportsMissingCaCertificatesIssuersAndCrls() {
        // A null CA list, a list holding only the root, and a null CRL list each give their own
        // code.
        assertEquals(NO_CACERT_LIST, failure(() -> new PKIXUtil(user, null).validate()));
        assertEquals(ISSUER_CERT_NOT_FOUND, failure(() -> new PKIXUtil(user, List.of(pki.root)).validate()));
        assertEquals(NO_CRL_LIST, failure(() -> new PKIXUtil(user, pki.caCerts()).withCRL(null).validate()));

        assertEquals(NO_CACERT_LIST, failure(() -> PKIXUtil.validate(user, null, false)));
        // An empty list counts as no issuer found, not as a missing list.
        assertEquals(ISSUER_CERT_NOT_FOUND, failure(() -> PKIXUtil.validate(user, List.of(), false)));
        assertEquals(NO_CRL_LIST, failure(() -> PKIXUtil.validate(user, pki.caCerts(), null, false)));
    }

    @Test
    void staticFormsCheckOcspAndCrls() throws Exception {
        // With OCSP off, the static form accepts revoked and returns a result anchored at the
        // root.
        assertEquals(pki.root, ((PKIXCertPathBuilderResult) PKIXUtil.validate(revoked, pki.caCerts(), false))
                .getTrustAnchor().getTrustedCert());
        System.setProperty(URL_PROP, pki.ocspUrl);
        // With OCSP on, the static form throws CertPathBuilderException instead of
        // ProviderUtilException, and STATUS_REVOKED is still among its causes.
        assertEquals(OCSPCode.STATUS_REVOKED, ocspCode(assertThrows(CertPathBuilderException.class,
                () -> PKIXUtil.validate(revoked, pki.caCerts(), true))));

        // The intermediate's CRL lists user's serial only, so revoked passes and user fails
        // against the same lists.
        List<X509CRL> crls = List.of(pki.crl(pki.ca, hoursFromNow(1), user.getSerialNumber()), pki.crl(pki.root, hoursFromNow(1)));
        PKIXUtil.validate(revoked, pki.caCerts(), crls, new Date(), false);
        assertThrows(CertPathBuilderException.class, () -> PKIXUtil.validate(user, pki.caCerts(), crls, false));
    }
}
