package kz.gov.quaberex;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.stub.OcspResponderStub;
import kz.gov.quaberex.stub.StubServer;

/**
 * A root and an intermediate CA made for the run, with a started OCSP responder stand-in answering for the
 * intermediate's certificates; the provider stand-in is registered as "KALKAN".
 */
public final class TestCa implements AutoCloseable {

    public static final Provider KALKAN = new KalkanProvider();

    static {
        // Runs once per class load. addProvider returns -1 and adds nothing when a provider of
        // that name is already installed.
        Security.addProvider(KALKAN);
    }

    public final KeyPair rootKey = TestPki.rsa();
    public final X509Certificate root = TestPki.cert("CN=Test Root", rootKey.getPublic()).ca().build(rootKey.getPrivate());
    public final KeyPair caKey = TestPki.rsa();
    public final X509Certificate ca = TestPki.cert("CN=Test CA", caKey.getPublic()).ca()
            .issuer(root, rootKey.getPrivate()).build();
    /** The one key of all users, to keep the run fast. */
    public final KeyPair userKey = TestPki.rsa();
    /**
     * user() reads userKey, ca and caKey, so those fields must stay declared above this one.
     * Instance fields are initialised in order.
     */
    public final X509Certificate ocspCert = user("CN=Test OCSP")
            .extKeyUsage(false, KeyPurposeId.id_kp_OCSPSigning).ocspNoCheck().build();
    public final OcspResponderStub ocsp;
    public final String ocspUrl;

    public TestCa() throws Exception {
        ocsp = new OcspResponderStub(userKey.getPrivate(), ocspCert, ca);
        ocspUrl = ocsp.start();
    }

    public static Date hoursFromNow(long hours) {
        // For example, 24 hours adds 86_400_000 ms. A negative value gives a date in the past.
        return new Date(System.currentTimeMillis() + hours * 3_600_000L);
    }

    public List<X509Certificate> caCerts() {
        return List.of(root, ca);
    }

    /** A certificate issued by the intermediate CA, with the given extended key usage OIDs. */
    public TestPki.CertBuilder user(String subject, String... extKeyUsages) {
        KeyPurposeId[] purposes = new KeyPurposeId[extKeyUsages.length];
        for (int i = 0; i < purposes.length; i++) {
            purposes[i] = KeyPurposeId.getInstance(new ASN1ObjectIdentifier(extKeyUsages[i]));
        }
        TestPki.CertBuilder builder = TestPki.cert(subject, userKey.getPublic()).issuer(ca, caKey.getPrivate());
        // With no OIDs, the certificate gets no extended key usage extension at all.
        return purposes.length == 0 ? builder : builder.extKeyUsage(false, purposes);
    }

    /** Lets the responder answer the certificate as revoked for key compromise. */
    public X509Certificate revoke(X509Certificate cert) {
        // The revocation time is set one hour in the past, so it is already in effect at check
        // time.
        ocsp.revoke(cert.getSerialNumber(), new Date(System.currentTimeMillis() - 3_600_000L), CRLReason.keyCompromise);
        return cert;
    }

    /** A CRL of the issuer (root or ca) valid until nextUpdate, listing the serial numbers. */
    public X509CRL crl(X509Certificate issuer, Date nextUpdate, BigInteger... serials) throws Exception {
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(
                X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), new Date(now.getTime() - 60_000L));
        builder.setNextUpdate(nextUpdate);
        for (BigInteger serial : serials) {
            builder.addCRLEntry(serial, now, CRLReason.keyCompromise);
        }
        // The CRL number comes from the current millis, so CRLs made at different millis get
        // increasing numbers.
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(now.getTime())));
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer));
        // This is an identity comparison. Any issuer other than root is signed with the
        // intermediate's key.
        KeyPair key = issuer == root ? rootKey : caKey;
        return new JcaX509CRLConverter().setProvider(TestPki.BC).getCRL(builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").setProvider(TestPki.BC).build(key.getPrivate())));
    }

    /**
     * Runs the call with the JVM's HTTP proxy pointed at the stand-in server, so that a fixed host (such as the
     * default TSA) is answered by it, then restores the proxy settings.
     */
    public static <T> T viaProxy(StubServer server, Callable<T> call) throws Exception {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            return call.call();
        } finally {
            // Restored even when the call throws. A value that was unset before is cleared rather
            // than set to null.
            restore("http.proxyHost", host);
            restore("http.proxyPort", port);
        }
    }

    /** Sets the system property (null clears it). */
    private static void restore(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    @Override
    public void close() {
        ocsp.stop();
    }
}
