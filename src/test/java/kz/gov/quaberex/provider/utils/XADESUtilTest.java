/*
 * Exercises XAdES signing and verification end to end. A one-time setup builds an RSA CA, a signer
 * certificate kept in a PKCS#12 key store and a time-stamping certificate, then starts a
 * time-stamp server with that certificate. It signs one order document through TestCa.viaProxy so
 * the time-stamp request reaches that server, and every test reuses that signed text. Tests create
 * fresh XADESUtil instances because the signer and the token are read from the instance after
 * verifyXAdES. Tampering cases change one piece of the signed text and expect a specific
 * ProviderUtilExceptionCode through failure, with replaceText making the targeted edits.
 */
package kz.gov.quaberex.provider.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.gov.quaberex.TestCa;
import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.DERInteger;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralNames;
import kz.gov.quaberex.kalkan.asn1.x509.IssuerSerial;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;
import kz.gov.quaberex.stub.TsaStub;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The time stamps come from the TSA stand-in reached as TSAProfile's default host through the HTTP proxy setting. */
class XADESUtilTest {
    private static final String XML = "<order><item>Tea</item><sum>100</sum></order>";
    private static final char[] PASSWORD = "secret".toCharArray();

    @TempDir
    static Path dir;
    static Provider kalkan;
    static X509Certificate cert;
    static KeyStore store;
    static TsaStub tsa;
    static String signed;

    @BeforeAll
    static void pki() throws Exception {
        // Apache XML Security must be initialised before any XML signature is built or read. The
        // Kalkan provider is registered and then fetched back by name, so the same Provider object
        // is passed to every call.
        org.apache.xml.security.Init.init();
        Security.addProvider(new KalkanProvider());
        kalkan = Security.getProvider(KalkanProvider.PROVIDER_NAME);
        KeyPair caKeys = TestPki.rsa();
        KeyPair keys = TestPki.rsa();
        KeyPair tsaKeys = TestPki.rsa();
        X509Certificate ca = TestPki.cert("CN=Test CA,O=Test,C=KZ", caKeys.getPublic()).ca().build(caKeys.getPrivate());
        cert = TestPki.cert("CN=Signer,SERIALNUMBER=IIN123456789012,C=KZ", keys.getPublic())
                .issuer(ca, caKeys.getPrivate()).build();
        X509Certificate tsaCert = TestPki.cert("CN=Test TSA,C=KZ", tsaKeys.getPublic()).issuer(ca, caKeys.getPrivate())
                .extKeyUsage(true, KeyPurposeId.id_kp_timeStamping).build();
        Path p12 = TestPki.pkcs12(dir.resolve("signer.p12"), "signer", PASSWORD, keys.getPrivate(), cert, ca);
        store = KeyStoreUtil.getKeyStore(Storage.PKCS12, p12.toString(), PASSWORD, kalkan);
        tsa = new TsaStub(tsaKeys.getPrivate(), tsaCert, TSAPolicy.TSA_RSA.getId());
        tsa.start();
        // Signing happens once, here. The server must already be running, and viaProxy wraps the
        // call so the time-stamp request goes to it.
        signed = TestCa.viaProxy(tsa, () -> new XADESUtil().createXAdES(XML, store, "signer", PASSWORD, kalkan));
    }

    @AfterAll
    static void stop() {
        tsa.stop();
    }

    @Test
    void createdXadesVerifiesWithItsTimeStampAndSigner() throws Exception {
        XADESUtil verifier = new XADESUtil();

        assertTrue(verifier.verifyXAdES(signed, kalkan));
        // getSignerCert and getTimeStampToken return what the preceding verifyXAdES call found, so
        // they only hold values after that call.
        assertEquals(cert, verifier.getSignerCert());
        TimeStampToken token = verifier.getTimeStampToken();
        assertEquals(TSAPolicy.TSA_GOST.getId(), token.getTimeStampInfo().getPolicy());
        assertEquals(KalkanHashAlgorithm.HASH_GOST34311.getId(), token.getTimeStampInfo().getMessageImprintAlgOID());

        // Changing the signed sum from 100 to 900 makes verification return false rather than
        // throw.
        assertFalse(new XADESUtil().verifyXAdES(signed.replace("<sum>100", "<sum>900"), kalkan));

        String commented = TestCa.viaProxy(tsa,
                () -> new XADESUtil().createXAdES("<!-- order 7 -->" + XML, store, "signer", PASSWORD, kalkan));
        // A leading XML comment in the input still yields a signature that verifies.
        assertTrue(new XADESUtil().verifyXAdES(commented, kalkan));
    }

    @Test
    void alteredCertificateReferenceOrSignatureValueIsRejected() throws Exception {
        // A 32-byte replacement digest is written into the CertDigest's DigestValue, so the stored
        // certificate hash no longer matches the signer certificate.
        String otherDigest = Base64.encodeStr(new byte[32]);
        assertEquals(ProviderUtilExceptionCode.CMS_ESSCERTIDV2_DIFF_CERTHASH,
                failure(replaceText(signed, "<xades:CertDigest>.*?<ds:DigestValue>", otherDigest)));

        // The serial number stays the same and only the issuer name changes, so this case isolates
        // the issuer comparison once the value is encoded into IssuerSerialV2.
        IssuerSerial other = new IssuerSerial(new GeneralNames(new GeneralName(new X509Name("CN=Other CA"))),
                new DERInteger(cert.getSerialNumber()));
        assertEquals(ProviderUtilExceptionCode.DIFF_ISSUER_SERIAL,
                failure(replaceText(signed, "<xades:IssuerSerialV2>", Base64.encodeStr(other.getEncoded()))));

        // The time stamp covers the signature value.
        Matcher value = Pattern.compile("<ds:SignatureValue>\\s*(\\S)").matcher(signed);
        assertTrue(value.find());
        // Changes the first non-blank character of SignatureValue: any character becomes 'A', and
        // an 'A' becomes 'B', so the value always differs. For example, 'kQ…' becomes 'AQ…' and
        // 'AQ…' becomes 'BQ…'.
        String changedValue = signed.substring(0, value.start(1)) + (value.group(1).equals("A") ? "B" : "A")
                + signed.substring(value.end(1));
        assertEquals(ProviderUtilExceptionCode.DIFF_HASH, failure(changedValue));
    }

    private static ProviderUtilExceptionCode failure(String xml) {
        // Returns the code of the ProviderUtilException that verification must throw. The test
        // fails if nothing is thrown or another type is thrown.
        return assertThrows(ProviderUtilException.class, () -> new XADESUtil().verifyXAdES(xml, kalkan)).getCode();
    }

    /** Replaces the text that follows the first match of the opening pattern. */
    private static String replaceText(String xml, String opening, String text) {
        // DOTALL lets a lazy '.*?' in the opening span line breaks between elements. Group 1 keeps
        // the opening, and only the text up to the next '<' is replaced. For opening '<a>.*?<b>'
        // on '<a>\n<b>old</b>' with text 'new', the result is '<a>\n<b>new</b>'.
        Matcher matcher = Pattern.compile("(" + opening + ")[^<]*", Pattern.DOTALL).matcher(xml);
        assertTrue(matcher.find());
        return xml.substring(0, matcher.start()) + matcher.group(1) + text + xml.substring(matcher.end());
    }
}
