/*
 * Builds RSA and 512-bit GOST elliptic-curve key pairs, X.509 v3 certificates and PKCS#12 files
 * for the tests, passing the single provider instance BC to every JCA and BouncyCastle call.
 * cert() returns a CertBuilder whose setters only record choices in fields. build() then turns
 * those fields into extensions and signs the certificate with the issuer's key, or with the key it
 * is given when no issuer was set. Serial numbers come from one counter shared by all builders, so
 * certificates made in a run get distinct serials unless serial() sets one. signatureAlgorithm
 * picks the signature from the signing key's algorithm name, so the signer's key type decides
 * between GOST and RSA signatures.
 */
package kz.gov.quaberex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes keys, certificates and PKCS#12 files for the tests with served BouncyCastle, through a
 * provider instance that is never registered (the name "BC" belongs to the provider stand-in).
 */
public final class TestPki {

    public static final Provider BC = new BouncyCastleProvider();
    /**
     * Seeded with the clock in milliseconds and incremented once per builder. For example, a seed
     * of 1000 gives serials 1001 and 1002 in creation order. AtomicLong keeps the serials distinct
     * when builders are created from several threads.
     */
    private static final AtomicLong SERIALS = new AtomicLong(System.currentTimeMillis());
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used for the default validity window.
     */
    private static final long DAY = 86_400_000L;

    private TestPki() {
    }

    /**
     * Generates a fresh 2048-bit RSA pair on each call. Checked JCA failures are wrapped in
     * IllegalStateException, so tests need no throws clause.
     */
    public static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A GOST R 34.10-2012 512-bit key pair, the stand-in for GOST 34.10-2015 (512). */
    public static KeyPair gost() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
            // Selects a named 512-bit parameter set. An unknown name would fail here and surface
            // as IllegalStateException.
            generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-512-paramSetA"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Nothing is signed until build is called on the returned builder.
     */
    public static CertBuilder cert(String subject, PublicKey key) {
        return new CertBuilder(subject, key);
    }

    /** Writes the key and chain as a PKCS#12 file under the alias. */
    public static Path pkcs12(Path file, String alias, char[] password, PrivateKey key, X509Certificate... chain) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12", BC);
            // Loading with a null stream creates an empty store, which must happen before any
            // entry can be set.
            store.load(null, null);
            // The same password protects the key entry and, in store() below, the whole file, so
            // one password opens both. KeyStore expects the chain with the key's own certificate
            // first.
            store.setKeyEntry(alias, key, password, chain);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            store.store(out, password);
            // Creates or overwrites the file and returns its path, so callers can pass the result
            // straight on.
            return Files.write(file, out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Any key whose algorithm name starts with ECGOST3410-2012 gets the GOST 512-bit hash-and-sign
     * pair. Every other key, including other EC keys, falls back to SHA256withRSA.
     */
    public static String signatureAlgorithm(PrivateKey key) {
        return key.getAlgorithm().startsWith("ECGOST3410-2012")
                ? "GOST3411-2012-512WITHECGOST3410-2012-512" : "SHA256withRSA";
    }

    /**
     * Setters return this for chaining, and build reads every field at once, so call order matters
     * only where a later call overwrites a field. For example, keyUsage after ca() replaces the CA
     * usage bits, while extKeyUsage and policies add to their lists on each call.
     */
    public static final class CertBuilder {
        private final String subject;
        private final PublicKey key;
        private X509Certificate issuer;
        private PrivateKey signer;
        private boolean ca;
        /**
         * Default usage bits for an end-entity signing certificate. ca() and keyUsage() replace
         * these bits instead of merging with them.
         */
        private int keyUsage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
        private final List<KeyPurposeId> extKeyUsages = new ArrayList<>();
        private boolean criticalExtKeyUsage;
        private final List<String> policies = new ArrayList<>();
        private boolean ocspNoCheck;
        private String ocspUrl;
        /**
         * Validity runs from one day before the builder was created to 365 days after, so a new
         * certificate is valid at once.
         */
        private Date notBefore = new Date(System.currentTimeMillis() - DAY);
        private Date notAfter = new Date(System.currentTimeMillis() + 365 * DAY);
        /**
         * Drawn when the builder is created, even if serial() later replaces it.
         */
        private BigInteger serial = BigInteger.valueOf(SERIALS.incrementAndGet());

        private CertBuilder(String subject, PublicKey key) {
            this.subject = subject;
            this.key = key;
        }

        /**
         * The issuer's subject becomes this certificate's issuer name and issuerKey becomes the
         * signing key. The two must belong together for the signature to verify under issuerCert.
         */
        public CertBuilder issuer(X509Certificate issuerCert, PrivateKey issuerKey) {
            this.issuer = issuerCert;
            this.signer = issuerKey;
            return this;
        }

        /** A CA certificate: basic constraints, key usage certificate and CRL signing. */
        public CertBuilder ca() {
            this.ca = true;
            this.keyUsage = KeyUsage.keyCertSign | KeyUsage.cRLSign;
            return this;
        }

        public CertBuilder keyUsage(int keyUsage) {
            this.keyUsage = keyUsage;
            return this;
        }

        /**
         * The critical flag covers the whole extension and the last call sets it; purposes
         * accumulate across calls.
         */
        public CertBuilder extKeyUsage(boolean critical, KeyPurposeId... purposes) {
            this.criticalExtKeyUsage = critical;
            this.extKeyUsages.addAll(List.of(purposes));
            return this;
        }

        /**
         * Each string must be a dotted OID. A malformed one fails only in build, as
         * IllegalStateException.
         */
        public CertBuilder policies(String... oids) {
            this.policies.addAll(List.of(oids));
            return this;
        }

        public CertBuilder ocspNoCheck() {
            this.ocspNoCheck = true;
            return this;
        }

        public CertBuilder ocspUrl(String url) {
            this.ocspUrl = url;
            return this;
        }

        public CertBuilder validity(Date from, Date to) {
            this.notBefore = from;
            this.notAfter = to;
            return this;
        }

        public CertBuilder serial(long serial) {
            this.serial = BigInteger.valueOf(serial);
            return this;
        }

        /** Self-signed with the given key when no issuer is set. */
        public X509Certificate build(PrivateKey selfKey) {
            try {
                // When an issuer is set, selfKey is ignored. Without an issuer, build() passes
                // null here, and signatureAlgorithm then throws, which the catch below wraps as
                // IllegalStateException.
                PrivateKey signingKey = issuer == null ? selfKey : signer;
                X500Name subjectName = new X500Name(subject);
                X500Name issuerName = issuer == null ? subjectName
                        : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
                JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
                JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                        issuerName, serial, notBefore, notAfter, subjectName, key);
                builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
                // A self-signed certificate points its authority key identifier at its own key. An
                // issued one takes the identifier from the issuer certificate, linking each
                // certificate to its signer.
                builder.addExtension(Extension.authorityKeyIdentifier, false, issuer == null
                        ? utils.createAuthorityKeyIdentifier(key) : utils.createAuthorityKeyIdentifier(issuer));
                if (ca) {
                    // Critical and with no path-length limit; non-CA certificates carry no
                    // basic-constraints extension at all.
                    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
                }
                // Key usage is always present and always critical.
                builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
                if (!extKeyUsages.isEmpty()) {
                    builder.addExtension(Extension.extendedKeyUsage, criticalExtKeyUsage,
                            new ExtendedKeyUsage(extKeyUsages.toArray(new KeyPurposeId[0])));
                }
                if (!policies.isEmpty()) {
                    PolicyInformation[] infos = policies.stream()
                            .map(oid -> new PolicyInformation(new ASN1ObjectIdentifier(oid)))
                            .toArray(PolicyInformation[]::new);
                    builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(infos));
                }
                if (ocspNoCheck) {
                    // The OCSP no-check extension has an ASN.1 NULL as its value.
                    builder.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
                }
                if (ocspUrl != null) {
                    // A single OCSP access location is added, carrying the URL as a URI general
                    // name.
                    builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                            new AccessDescription(AccessDescription.id_ad_ocsp,
                                    new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
                }
                // The algorithm follows the signing key, not the subject key, so an RSA issuer can
                // sign a certificate for a GOST key and the reverse.
                return new JcaX509CertificateConverter().setProvider(BC).getCertificate(builder.build(
                        new JcaContentSignerBuilder(signatureAlgorithm(signingKey)).setProvider(BC).build(signingKey)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Meant for issued certificates, where the key given to issuer() signs.
         */
        public X509Certificate build() {
            return build(null);
        }
    }
}
