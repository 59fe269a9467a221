/*
 * Tests Verifier's certificate checks against a TestCa hierarchy made of a root, an issuing CA and
 * an OCSP responder. Setup points the KNCA OCSP checker at the responder through a system
 * property, which teardown clears. It also issues a person certificate, a revoked one and a
 * company one. Tests run the named presets (SIGNATURE, AUTH, SETUP_ADMIN), custom flag sets, the
 * deprecated map-and-URL forms and single checks. They compare the ordered list of result codes,
 * so both the order of checks and where they stop are part of what is asserted.
 */
package kz.gov.quaberex.provider.utils.verifier;

import static kz.gov.quaberex.provider.utils.verifier.VerifierResultCode.*;
import static kz.gov.quaberex.TestCa.hoursFromNow;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.gov.quaberex.TestCa;
import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.pkix.checker.KNCAOCSPChecker;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.provider.utils.X509Util;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KNCAOids;
import kz.gov.quaberex.reference.KeyStoreEntry;

class VerifierTest {

    /**
     * These are subject parts appended to user names: the IIN goes in SERIALNUMBER and the BIN in
     * OU, each after its prefix.
     */
    private static final String IIN = "SERIALNUMBER=IIN123456789012";
    private static final String BIN = "OU=BIN987654321098";
    private static TestCa pki;
    private static X509Certificate person;
    private static X509Certificate revoked;
    private static X509Certificate company;

    @BeforeAll
    static void start() throws Exception {
        pki = new TestCa();
        // The OCSP checker reads its responder URL from this property, so it is set before any
        // check that asks OCSP.
        System.setProperty(KNCAOCSPChecker.OCSP_RESPONDER_URL_PROP, pki.ocspUrl);
        person = personSign("CN=Person").build();
        // The certificate is built and then reported as revoked by the test CA before any test
        // runs.
        revoked = pki.revoke(personSign("CN=Revoked Person").build());
        company = pki.user("CN=Company, " + IIN + ", " + BIN, KNCAOids.KNCA_COMPANY)
                .keyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment)
                .policies(KNCAOids.KNCA_POLICY_COMPANY_AUTH).build();
    }

    @AfterAll
    static void stop() {
        System.clearProperty(KNCAOCSPChecker.OCSP_RESPONDER_URL_PROP);
        pki.close();
    }

    /**
     * Builds a person signing certificate with KNCA_PERSON first among the user OIDs, followed by
     * any extras, plus the IIN in the name and the individual-sign policy. For example,
     * personSign("CN=Admin", KNCA_ADMINISTRATOR) gives OIDs [KNCA_PERSON, KNCA_ADMINISTRATOR] and
     * the subject "CN=Admin, SERIALNUMBER=IIN123456789012".
     */
    private static TestPki.CertBuilder personSign(String cn, String... extraOids) {
        String[] oids = new String[extraOids.length + 1];
        oids[0] = KNCAOids.KNCA_PERSON;
        System.arraycopy(extraOids, 0, oids, 1, extraOids.length);
        return pki.user(cn + ", " + IIN, oids).policies(KNCAOids.KNCA_POLICY_INDIVIDUAL_SIGN);
    }

    private static List<VerifierResultCode> codes(VerifyX509CertifcateResult result) {
        return result.getListVerifierResult().stream().map(VerifierResult::getCode).collect(Collectors.toList());
    }

    private static VerifierFlags flags(VerifierType... types) {
        // Starts from a flag set named CUSTOM and adds the given types in order.
        VerifierFlags flags = new VerifierFlags("CUSTOM");
        for (VerifierType type : types) {
            flags.addVerifyerType(type);
        }
        return flags;
    }

    @Test
    void signaturePresetAsksOcspForAPersonCertificate() throws Exception {
        VerifyX509CertifcateResult result = Verifier.verifyX509Certificate(person, pki.caCerts(),
                new VerifierFlags(VerifierFlags.SIGNATURE));
        assertTrue(result.isValid(), result::toString);
        // The preset runs three checks on a person certificate. The third is the OCSP status,
        // which fails for the revoked one.
        assertEquals(List.of(SUCCESS, SUCCESS, SUCCESS), codes(result));
        assertTrue(result.isPersonCert());
        assertEquals("123456789012", result.getIin());

        result = Verifier.verifyX509Certificate(revoked, pki.caCerts(), new VerifierFlags(VerifierFlags.SIGNATURE));
        assertFalse(result.isValid());
        assertEquals(List.of(SUCCESS, SUCCESS, X509CERTIFICATE_OCSP_STATUS_REVOKED), codes(result));
    }

    @Test
    void authPresetPassesACompanyFromItsKeyStoreAndStopsAtASignatureOnlyCertificate(@TempDir Path dir) throws Exception {
        char[] password = "secret".toCharArray();
        String path = TestPki.pkcs12(dir.resolve("company.p12"), "company", password, pki.userKey.getPrivate(),
                company, pki.ca, pki.root).toString();
        // The company certificate is not a signing certificate, so no alias is returned for the
        // SIGNATURE type.
        assertEquals(Set.of(), KeyStoreUtil.getKeyStoreEntries(Storage.PKCS12, path, KNCACertificateType.SIGNATURE,
                password, TestCa.KALKAN).keySet());
        Map<String, KeyStoreEntry> entries = KeyStoreUtil.getKeyStoreEntries(Storage.PKCS12, path,
                KNCACertificateType.AUTHENTICATION, password, TestCa.KALKAN);
        assertEquals("Company", entries.get("company").getSubjectCn());
        KeyStore store = KeyStoreUtil.getKeyStore(Storage.PKCS12, path, password, TestCa.KALKAN);
        List<X509Certificate> chain = KeyStoreUtil.getSigningEntity(store, "company", password).getCertificateChain();

        // Index 0 is the company certificate, and subList(1, 3) passes the next two chain entries,
        // the CA and root from the store, as the CA list.
        VerifyX509CertifcateResult result = Verifier.verifyX509Certificate(chain.get(0), chain.subList(1, 3),
                new VerifierFlags(VerifierFlags.AUTH));
        assertTrue(result.isValid(), result::toString);
        // The BIN comes from OU after its prefix: BIN987654321098 gives 987654321098.
        assertEquals("987654321098", result.getBin());
        assertFalse(result.isPersonCert());

        result = Verifier.verifyX509Certificate(person, pki.caCerts(), new VerifierFlags(VerifierFlags.AUTH));
        // A person signing certificate fails the first AUTH check, and the list holds only that
        // code, so no later check ran.
        assertEquals(List.of(X509CERTIFICATE_TYPE_AUTHENTICATION_FAIL), codes(result));
    }

    @Test
    void setupAdminPresetChecksTheAdministratorOid() throws Exception {
        X509Certificate admin = personSign("CN=Admin", KNCAOids.KNCA_ADMINISTRATOR).build();
        VerifierFlags flags = new VerifierFlags(VerifierFlags.SETUP_ADMIN);
        // The admin certificate passes both SETUP_ADMIN checks. The plain person certificate fails
        // on the administrator OID, which is the only code in its list.
        assertEquals(List.of(SUCCESS, SUCCESS), codes(Verifier.verifyX509Certificate(admin, pki.caCerts(), flags)));
        assertEquals(List.of(X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR_FAIL),
                codes(Verifier.verifyX509Certificate(person, pki.caCerts(), flags)));
    }

    @Test
    void deprecatedFlowWalksTheChainByKeyIdentifierAndAsksOcsp() throws Exception {
        // Key ids map to the CA and the root so the deprecated chain walk can find each issuer.
        Map<String, X509Certificate> cas = Map.of(X509Util.getKeyId(pki.ca), pki.ca, X509Util.getKeyId(pki.root), pki.root);
        URL url = new URL(pki.ocspUrl);
        VerifierFlags flags = flags(VerifierType.X509CERTIFICATE_TIME_VALIDITY, VerifierType.X509CERTIFICATE_KNCA_USER,
                VerifierType.X509CERTIFICATE_CHAIN, VerifierType.X509CERTIFICATE_CACERT_TIME_VALIDITY,
                VerifierType.X509CERTIFICATE_OCSP_STATUS);

        assertEquals(List.of(SUCCESS, SUCCESS, SUCCESS, SUCCESS),
                codes(Verifier.verifyX509Certificate(person, cas, TestCa.KALKAN, url, flags)));
        // Revocation shows only in the last code; the checks before it still pass.
        assertEquals(List.of(SUCCESS, SUCCESS, SUCCESS, X509CERTIFICATE_OCSP_STATUS_REVOKED),
                codes(Verifier.verifyX509Certificate(revoked, cas, TestCa.KALKAN, url, flags)));
        X509Certificate noReason = personSign("CN=Revoked Without Reason").build();
        // A revocation with no reason code is still reported as revoked.
        pki.ocsp.revoke(noReason.getSerialNumber(), new Date());
        assertEquals(List.of(SUCCESS, SUCCESS, SUCCESS, X509CERTIFICATE_OCSP_STATUS_REVOKED),
                codes(Verifier.verifyX509Certificate(noReason, cas, TestCa.KALKAN, url, flags)));
        // Without the root in the map, the chain stops at CA_CERT_NOT_FOUND and the list ends
        // there, with no OCSP code.
        assertEquals(List.of(SUCCESS, SUCCESS, CA_CERT_NOT_FOUND), codes(Verifier.verifyX509Certificate(person,
                Map.of(X509Util.getKeyId(pki.ca), pki.ca), TestCa.KALKAN, url, flags)));
    }

    @Test
    void deprecatedChainChecksSignaturesAndCaValidity() throws Exception {
        String caId = X509Util.getKeyId(pki.ca);
        String rootId = X509Util.getKeyId(pki.root);
        // An expired copy of the CA, with the same name and key and signed by the root, valid from
        // 12 hours ago to 1 hour ago.
        X509Certificate expiredCa = TestPki.cert("CN=Test CA", pki.caKey.getPublic()).ca()
                .issuer(pki.root, pki.rootKey.getPrivate()).validity(hoursFromNow(-12), hoursFromNow(-1)).build();
        // The last argument decides whether CA validity counts: true reports the expired CA, while
        // false accepts the chain.
        assertEquals(CA_CERT_VALIDITY_EXPIRED, Verifier.verifyChain(person, Map.of(caId, expiredCa, rootId, pki.root),
                caId, TestCa.KALKAN, true).getCode());
        assertEquals(SUCCESS, Verifier.verifyChain(person, Map.of(caId, expiredCa, rootId, pki.root),
                caId, TestCa.KALKAN, false).getCode());
        // Mapping the CA's key id to the root certificate puts the wrong issuer in the chain, so
        // the signature check fails.
        assertEquals(X509CERTIFICATE_INVALID_CHAIN, Verifier.verifyChain(person, Map.of(caId, pki.root, rootId, pki.root),
                caId, TestCa.KALKAN, false).getCode());
    }

    @Test
    void userRulesReadTheOidsIinAndBin() throws Exception {
        VerifierFlags flags = flags(VerifierType.X509CERTIFICATE_KNCA_USER);
        // Each certificate maps to the single code the KNCA user check gives. The cases are both
        // user OIDs, neither user OID, a person without an IIN, a company without a BIN, and two
        // certificates issued under no KNCA policy.
        Map<X509Certificate, VerifierResultCode> cases = Map.of(
                pki.user("CN=Both, " + IIN + ", " + BIN, KNCAOids.KNCA_PERSON, KNCAOids.KNCA_COMPANY)
                        .policies(KNCAOids.KNCA_POLICY_COMPANY_SIGN).build(),
                X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_BOTH_PERSON_COMPANY,
                pki.user("CN=None, " + IIN).policies(KNCAOids.KNCA_POLICY_INDIVIDUAL_SIGN).build(),
                X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_NONE_PERSON_COMPANY,
                pki.user("CN=No IIN", KNCAOids.KNCA_PERSON).policies(KNCAOids.KNCA_POLICY_INDIVIDUAL_SIGN).build(),
                X509CERTIFICATE_CONTAINS_NONE_RDN_SERIALNUMBER,
                pki.user("CN=Company without BIN, " + IIN, KNCAOids.KNCA_COMPANY)
                        .policies(KNCAOids.KNCA_POLICY_COMPANY_SIGN).build(),
                X509CERTIFICATE_CONTAINS_NONE_RDN_OU,
                // Issued under no KNCA policy: a person by the missing BIN, with no user OID.
                pki.user("CN=External, " + IIN).build(), SUCCESS,
                pki.user("CN=External company, " + BIN).build(), X509CERTIFICATE_CONTAINS_NONE_RDN_SERIALNUMBER);
        // Map.of iteration order is unspecified, which does not matter because each case is
        // checked on its own; the subject DN labels any failing case.
        cases.forEach((cert, code) -> assertEquals(List.of(code), assertDoesNotThrow(
                () -> codes(Verifier.verifyX509Certificate(cert, pki.caCerts(), flags))), cert.getSubjectDN().getName()));
    }

    @Test
    void chainModesAndTheirFailures() throws Exception {
        X509Certificate expired = personSign("CN=Expired").validity(hoursFromNow(-12), hoursFromNow(-1)).build();
        VerifierFlags validity = flags(VerifierType.X509CERTIFICATE_VALIDITY);
        assertEquals(List.of(X509CERTIFICATE_VALIDITY_EXPIRED),
                codes(Verifier.verifyX509Certificate(expired, pki.caCerts(), validity)));
        // Giving only the root, without the issuing CA, leaves the chain incomplete.
        assertEquals(List.of(X509CERTIFICATE_INVALID_CHAIN),
                codes(Verifier.verifyX509Certificate(person, List.of(pki.root), validity)));
        // With ALLOW_EXPIRED also set, the expired certificate passes, and the two types still
        // yield a single code.
        assertEquals(List.of(SUCCESS), codes(Verifier.verifyX509Certificate(expired, pki.caCerts(),
                flags(VerifierType.X509CERTIFICATE_VALIDITY_ALLOW_EXPIRED, VerifierType.X509CERTIFICATE_VALIDITY))));
        // With CRLs given the status comes from them, not from OCSP.
        List<X509CRL> crls = List.of(pki.crl(pki.ca, hoursFromNow(1)), pki.crl(pki.root, hoursFromNow(1)));
        // The revoked certificate passes the SIGNATURE preset here, although the OCSP responder
        // reports it as revoked.
        assertTrue(Verifier.verifyX509Certificate(revoked, pki.caCerts(), crls,
                new VerifierFlags(VerifierFlags.SIGNATURE)).isValid());
    }

    @Test
    void singleChecks() throws Exception {
        X509Certificate roles = personSign("CN=Roles", KNCAOids.KNCA_MANAGER, KNCAOids.KNCA_OPERATOR,
                KNCAOids.KNCA_COMPANY_HEAD).build();
        for (X509Certificate cert : List.of(roles, person)) {
            // An identity comparison is enough because both values come from the list just built.
            boolean has = cert == roles;
            assertEquals(has ? SUCCESS : X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_MANAGER_FAIL,
                    Verifier.verifyExtKeyUsageKNCAManager(cert).getCode());
            assertEquals(has ? SUCCESS : X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_OPERATOR_FAIL,
                    Verifier.verifyExtKeyUsageKNCAOperator(cert).getCode());
            assertEquals(has ? SUCCESS : X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_HEAD_FAIL,
                    Verifier.verifyExtKeyUsageKNCACompanyHead(cert).getCode());
        }
        // Null is accepted as the second argument of the type checks.
        assertEquals(SUCCESS, Verifier.verifyKNCACertificateTypeAuthentication(company, null).getCode());
        assertEquals(X509CERTIFICATE_TYPE_SIGNATURE_FAIL, Verifier.verifyKNCACertificateTypeSignature(company, null).getCode());
        assertEquals(SUCCESS, Verifier.verifyTimeValidity(person).getCode());
        // Validity windows lying entirely in the past or in the future give EXPIRED and
        // NOT_YET_VALID respectively.
        assertEquals(X509CERTIFICATE_VALIDITY_EXPIRED, Verifier.verifyTimeValidity(
                pki.user("CN=Old").validity(hoursFromNow(-12), hoursFromNow(-1)).build()).getCode());
        assertEquals(X509CERTIFICATE_VALIDITY_NOT_YET_VALID, Verifier.verifyTimeValidity(
                pki.user("CN=Future").validity(hoursFromNow(1), hoursFromNow(12)).build()).getCode());
    }
}
