/*
 * Tests the plain XML signature helpers. These cover enveloped signatures over the whole document,
 * signatures over one element picked by XPath and placed under another, the rules that refuse bad
 * targets and documents, and the verification forms that return result sets with certificate
 * checks. A one-time setup builds an RSA CA, a signer certificate in a PKCS#12 key store, an empty
 * CRL from that CA and the SigningEntity read from the store; each test signs its XML fresh.
 * Failures are read as ProviderUtilExceptionCode values through failure, and the single, passed
 * and last helpers shape the result-set assertions.
 */
package kz.gov.quaberex.provider.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.provider.utils.verifier.VerifierFlags;
import kz.gov.quaberex.provider.utils.verifier.VerifierResult;
import kz.gov.quaberex.provider.utils.verifier.VerifierResultCode;
import kz.gov.quaberex.provider.utils.verifier.VerifierType;
import kz.gov.quaberex.provider.utils.verifier.VerifyX509CertifcateResult;
import kz.gov.quaberex.provider.utils.verifier.VerifyXMLSignatureResult;
import kz.gov.quaberex.stub.OcspResponderStub;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class XMLUtilTest {
    /**
     * The data and note elements carry Id attributes so they can be signed by reference, and sigs
     * is an empty element that receives signatures.
     */
    private static final String XML = "<doc><data Id=\"d1\">Pay 100 KZT</data><note Id=\"n1\">n</note><sigs/></doc>";
    private static final char[] PASSWORD = "secret".toCharArray();

    @TempDir
    static Path dir;
    static Provider kalkan;
    static KeyPair caKeys;
    static X509Certificate ca;
    static X509Certificate cert;
    static X509CRL crl;
    static KeyStore store;
    static SigningEntity entity;

    @BeforeAll
    static void pki() throws Exception {
        // XML security initialisation and provider registration must come before any signing;
        // kalkan is the registered instance passed to every call.
        org.apache.xml.security.Init.init();
        Security.addProvider(new KalkanProvider());
        kalkan = Security.getProvider(KalkanProvider.PROVIDER_NAME);
        caKeys = TestPki.rsa();
        KeyPair keys = TestPki.rsa();
        ca = TestPki.cert("CN=Test CA,O=Test,C=KZ", caKeys.getPublic()).ca().build(caKeys.getPrivate());
        cert = TestPki.cert("CN=Signer,SERIALNUMBER=IIN123456789012,C=KZ", keys.getPublic())
                .issuer(ca, caKeys.getPrivate()).build();
        // The CRL names the CA's subject as issuer and is dated now, with a next update 86,400,000
        // ms (24 hours) ahead. It carries CRL number 1, lists no revoked entries and is signed
        // with the CA key, so the signer's status passes against it.
        X509v2CRLBuilder crlBuilder =
                new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), new Date());
        crlBuilder.setNextUpdate(new Date(System.currentTimeMillis() + 86_400_000L));
        crlBuilder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
        crl = new JcaX509CRLConverter().setProvider(TestPki.BC).getCRL(crlBuilder.build(
                new JcaContentSignerBuilder("SHA256withRSA").setProvider(TestPki.BC).build(caKeys.getPrivate())));
        Path p12 = TestPki.pkcs12(dir.resolve("signer.p12"), "signer", PASSWORD, keys.getPrivate(), cert, ca);
        store = KeyStoreUtil.getKeyStore(Storage.PKCS12, p12.toString(), PASSWORD, kalkan);
        // The SigningEntity built from the store is used by the overloads that take no key store
        // arguments.
        entity = KeyStoreUtil.getSigningEntity(store, "signer", PASSWORD);
    }

    private static ProviderUtilExceptionCode failure(Executable call) {
        // Runs the call, requires a ProviderUtilException and returns its code.
        return assertThrows(ProviderUtilException.class, call).getCode();
    }

    @Test
    void envelopedSignatureVerifiesAndFailsOnChangedText() throws Exception {
        String signed = XMLUtil.createXmlSignature(entity, XML, kalkan);

        assertDoesNotThrow(() -> XMLUtil.verifyXmlSignature(XMLUtil.getDocument(signed), kalkan));
        // With a null XPath, the certificates come from the document's enveloped signature; here
        // that is only the signer certificate.
        assertEquals(List.of(cert), XMLUtil.getX509Certificates(XMLUtil.getDocument(signed), null, kalkan));
        Document changed = XMLUtil.getDocument(signed.replace("Pay 100", "Pay 900"));
        assertEquals(ProviderUtilExceptionCode.XML_SIGNATURE_NOT_VALID,
                failure(() -> XMLUtil.verifyXmlSignature(changed, kalkan)));
        // A document with no signature at all is rejected with OUT_OF_BOUND, both when verifying
        // and when reading certificates with an empty XPath.
        assertEquals(ProviderUtilExceptionCode.XML_SIGNATURE_OUT_OF_BOUND,
                failure(() -> XMLUtil.verifyXmlSignature(XMLUtil.getDocument(XML), kalkan)));
        assertEquals(ProviderUtilExceptionCode.XML_SIGNATURE_OUT_OF_BOUND,
                failure(() -> XMLUtil.getX509Certificates(XMLUtil.getDocument(XML), "", kalkan)));
    }

    @Test
    void elementSignatureByIdVerifiesInItsParentAndFailsOnChangedText() throws Exception {
        // Signs the element at /doc/data and places the signature under /doc/sigs. Verification
        // and certificate lookup then take that parent XPath.
        String signed = XMLUtil.createXmlSignature(XML, store, "signer", PASSWORD, "/doc/data", "/doc/sigs", kalkan);

        assertDoesNotThrow(() -> XMLUtil.verifyXmlSignature(XMLUtil.getDocument(signed), "/doc/sigs", kalkan));
        assertEquals(List.of(cert), XMLUtil.getX509Certificates(XMLUtil.getDocument(signed), "/doc/sigs", kalkan));
        assertEquals(ProviderUtilExceptionCode.XML_SIGNATURE_NOT_VALID, failure(() -> XMLUtil.verifyXmlSignature(
                XMLUtil.getDocument(signed.replace("Pay 100", "Pay 900")), "/doc/sigs", kalkan)));
        assertEquals(ProviderUtilExceptionCode.XML_SIGNATURE_OUT_OF_BOUND,
                failure(() -> XMLUtil.verifyXmlSignature(XMLUtil.getDocument(XML), "/doc/sigs", kalkan)));

        // Without a parent XPath the signature goes under the root element.
        String underRoot = XMLUtil.createXmlSignature(entity, XML, "/doc/note", null, kalkan);
        assertDoesNotThrow(() -> XMLUtil.verifyXmlSignature(XMLUtil.getDocument(underRoot), "/doc", kalkan));

        // An Id with an apostrophe is looked up as it stands.
        String apostrophe = XMLUtil.createXmlSignature(entity, XML.replace("d1", "d'1"), "/doc/data", "/doc/sigs", kalkan);
        assertDoesNotThrow(() -> XMLUtil.verifyXmlSignature(XMLUtil.getDocument(apostrophe), "/doc/sigs", kalkan));
    }

    @Test
    void signingRulesRejectBadTargetsAndDocuments() {
        // The parent XPath /DOC/DATA differs in case from the element names and matches nothing,
        // which fails a signing constraint.
        assertEquals(ProviderUtilExceptionCode.CREATE_XML_SIGNATURE_CONSTRAINT,
                failure(() -> XMLUtil.createXmlSignature(entity, XML, "/doc/data", "/DOC/DATA", kalkan)));
        // A target XPath that matches no element is a constraint failure.
        assertEquals(ProviderUtilExceptionCode.CREATE_XML_SIGNATURE_CONSTRAINT,
                failure(() -> XMLUtil.createXmlSignature(entity, XML, "/doc/missing", null, kalkan)));
        // Targeting /doc/sigs, an element with no Id attribute, is also refused as a constraint.
        assertEquals(ProviderUtilExceptionCode.CREATE_XML_SIGNATURE_CONSTRAINT,
                failure(() -> XMLUtil.createXmlSignature(entity, XML, "/doc/sigs", null, kalkan)));
        // An unclosed predicate makes the XPath itself unparseable, which is reported as
        // UNABLE_TO_PARSE_XML rather than as a constraint.
        assertEquals(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML,
                failure(() -> XMLUtil.createXmlSignature(entity, XML, "/doc/data[", null, kalkan)));
        // Doctype declarations are refused, so no external entity is ever read.
        assertEquals(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, failure(() -> XMLUtil.createXmlSignature(
                entity, "<!DOCTYPE doc [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><doc>&x;</doc>", kalkan)));
    }

    @Test
    void resultSetFormsCarryTheCertificateChecks() throws Exception {
        String enveloped = XMLUtil.createXmlSignature(entity, XML, kalkan);
        // The SIGNATURE preset yields three certificate checks: signature type, KNCA user, and
        // validity with status. All of them run against the given CA list and CRL.
        VerifierFlags flags = new VerifierFlags(VerifierFlags.SIGNATURE);

        VerifyXMLSignatureResult result = single(XMLUtil.verifyXmlSignature(XMLUtil.getDocument(enveloped), null,
                flags, List.of(ca), List.of(crl), kalkan));
        assertTrue(result.isValid());
        VerifyX509CertifcateResult certResult = result.getVerifyX509CertifcateResult();
        assertEquals(cert, certResult.getX509Certificate());
        // The IIN is the SERIALNUMBER value after its IIN prefix: IIN123456789012 becomes
        // 123456789012.
        assertEquals("123456789012", certResult.getIin());
        // The lists are compared as strings, so the expected value relies on
        // VerifierResult.toString matching for equal type and code.
        assertEquals(passed(VerifierType.X509CERTIFICATE_TYPE_SIGNATURE, VerifierType.X509CERTIFICATE_KNCA_USER,
                VerifierType.X509CERTIFICATE_VALIDITY_WITH_STATUS), certResult.getListVerifierResult().toString());

        // A changed text or an unknown issuer make the result invalid instead of throwing.
        assertFalse(single(XMLUtil.verifyXmlSignature(XMLUtil.getDocument(enveloped.replace("Pay 100", "Pay 900")),
                null, flags, List.of(ca), List.of(crl), kalkan)).isValid());
        // Passing the signer's own certificate as the only CA leaves no issuer for it. The chain
        // result therefore ends the list and fails with INVALID_CHAIN.
        VerifyXMLSignatureResult unknownIssuer = single(XMLUtil.verifyXmlSignature(XMLUtil.getDocument(enveloped),
                null, flags, List.of(cert), List.of(crl), kalkan));
        assertFalse(unknownIssuer.isValid());
        assertEquals(VerifierResultCode.X509CERTIFICATE_INVALID_CHAIN, last(unknownIssuer).getCode());

        String byId = XMLUtil.createXmlSignature(entity, XML, "/doc/data", "/doc/sigs", kalkan);
        // Null flags skip the certificate checks. The result then holds no certificate result, but
        // it still reports the signed element's Id and its XML data.
        VerifyXMLSignatureResult element = single(XMLUtil.verifyXmlSignature(XMLUtil.getDocument(byId), "/doc/sigs",
                null, List.of(ca), null, kalkan));
        assertTrue(element.isValid());
        assertEquals("d1", element.getId());
        assertNull(element.getVerifyX509CertifcateResult());
        assertTrue(element.getXmlDataAsString().contains("Pay 100 KZT"));
    }

    @Test
    @SuppressWarnings("deprecation")
    void deprecatedFormChecksTheChainOverTheCaMapAndTheStatusAtTheOcspUrl() throws Exception {
        String enveloped = XMLUtil.createXmlSignature(entity, XML, kalkan);
        VerifierFlags flags = new VerifierFlags(VerifierFlags.SIGNATURE);
        flags.addVerifyerType(VerifierType.X509CERTIFICATE_CHAIN);
        flags.addVerifyerType(VerifierType.X509CERTIFICATE_OCSP_STATUS);
        // The CA map is keyed by the hex of the signer's authority key identifier, which is how
        // the deprecated form finds the issuer.
        Map<String, X509Certificate> caMap = Map.of(Hex.encodeStr(X509Util.getAuthorityKeyIdentifier(cert)), ca);
        OcspResponderStub ocsp = new OcspResponderStub(caKeys.getPrivate(), ca, ca);
        // start returns the responder's URL as text, and the finally block stops the responder
        // whatever the assertions do.
        URL ocspUrl = new URL(ocsp.start());
        try {
            VerifyXMLSignatureResult result = single(XMLUtil.verifyXmlSignature(XMLUtil.getDocument(enveloped), null,
                    flags, caMap, ocspUrl, kalkan));
            assertTrue(result.isValid());
            assertEquals(passed(VerifierType.X509CERTIFICATE_TYPE_SIGNATURE, VerifierType.X509CERTIFICATE_KNCA_USER,
                    VerifierType.X509CERTIFICATE_CHAIN, VerifierType.X509CERTIFICATE_OCSP_STATUS),
                    result.getVerifyX509CertifcateResult().getListVerifierResult().toString());
            // For an enveloped signature, the returned XML data has the Signature element taken
            // out.
            assertFalse(result.getXmlDataAsString().contains("Signature"));
            String byId = XMLUtil.createXmlSignature(entity, XML, "/doc/data", "/doc/sigs", kalkan);
            assertTrue(single(XMLUtil.verifyXmlSignature(XMLUtil.getDocument(byId), "/doc/sigs",
                    flags, caMap, ocspUrl, kalkan)).isValid());

            // An empty CA map makes the chain check end the list with CA_CERT_NOT_FOUND.
            VerifyXMLSignatureResult noCa = single(XMLUtil.verifyXmlSignature(XMLUtil.getDocument(enveloped), null,
                    flags, Map.of(), ocspUrl, kalkan));
            assertFalse(noCa.isValid());
            assertEquals(VerifierResultCode.CA_CERT_NOT_FOUND, last(noCa).getCode());

            // Once the responder reports the signer's serial as revoked for key compromise, the
            // OCSP check becomes the failing last result.
            ocsp.revoke(cert.getSerialNumber(), new Date(), CRLReason.keyCompromise);
            VerifyXMLSignatureResult revoked = single(XMLUtil.verifyXmlSignature(XMLUtil.getDocument(enveloped), null,
                    flags, caMap, ocspUrl, kalkan));
            assertFalse(revoked.isValid());
            assertEquals(VerifierResultCode.X509CERTIFICATE_OCSP_STATUS_REVOKED, last(revoked).getCode());
        } finally {
            ocsp.stop();
        }
    }

    @Test
    void tbsElementXPathesListTheElementsWithId() throws Exception {
        Document document = XMLUtil.getDocument("<r><a Id=\"x\"/><b><c Id=\"y\"><d/></c></b></r>");

        // Only elements that carry an Id are listed, in document order. Each appears as its path
        // from the root with an [@Id='...'] predicate on the last step; r and d have no Id and are
        // left out.
        assertEquals(List.of("/r/a[@Id='x']", "/r/b/c[@Id='y']"), XMLUtil.getTbsElementXPathes(document));
    }

    private static VerifyXMLSignatureResult single(Set<VerifyXMLSignatureResult> results) {
        // Each call here verifies a document with exactly one signature, so exactly one result is
        // required.
        assertEquals(1, results.size());
        return results.iterator().next();
    }

    private static String passed(VerifierType... types) {
        // Builds the toString of a list of SUCCESS results in the given order, for comparison with
        // getListVerifierResult().toString().
        return Arrays.stream(types).map(t -> new VerifierResult(t, VerifierResultCode.SUCCESS))
                .collect(Collectors.toList()).toString();
    }

    private static VerifierResult last(VerifyXMLSignatureResult result) {
        // Returns the last entry of the certificate checks. It assumes the certificate result is
        // present and its list is not empty.
        List<VerifierResult> list = result.getVerifyX509CertifcateResult().getListVerifierResult();
        return list.get(list.size() - 1);
    }
}
