/*
 * Checks that CsrExtensions reads DNS names, an email address and key-store information from a
 * PKCS#10 request's extensionRequest attribute. It also checks that requests are rejected when
 * that attribute is absent or holds more than one value. Requests are built with Bouncy Castle,
 * signed with one shared RSA key, and re-parsed from DER into the Kalkan
 * PKCS10CertificationRequest that the class consumes.
 */
package kz.gov.quaberex.provider.utils.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.util.List;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.PKCS10CertificationRequest;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;

class CsrExtensionsTest {
    private static final KeyPair KEYS = TestPki.rsa();

    /** A PKCS#10 request whose extensionRequest attribute holds the given values (none: no attribute). */
    private static PKCS10CertificationRequest csr(ASN1Encodable... extensionRequest) throws Exception {
        JcaPKCS10CertificationRequestBuilder builder =
                new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=server.example.kz"), KEYS.getPublic());
        // With no values the attribute is left out entirely, which is the case the rejection test
        // needs.
        if (extensionRequest.length > 0) {
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionRequest);
        }
        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(TestPki.BC)
                .build(KEYS.getPrivate())).getEncoded();
        // Re-parsing the DER hands CsrExtensions a Kalkan request built from the same bytes the
        // Bouncy Castle builder signed.
        return new PKCS10CertificationRequest(der);
    }

    private static Extensions extensions(Extension... extensions) {
        return new Extensions(extensions);
    }

    private static Extension altNames(GeneralName... names) throws Exception {
        return new Extension(Extension.subjectAlternativeName, false, new GeneralNames(names).getEncoded());
    }

    @Test
    void readsDnsNamesEmailAndKeyStoreInfoFromTheExtensionRequest() throws Exception {
        // The Kalkan OID is converted through its dotted string because the Bouncy Castle
        // Extension takes a Bouncy Castle identifier. The extension value is a SEQUENCE holding
        // one UTF8 string.
        Extension keyStoreBranch = new Extension(new ASN1ObjectIdentifier(KNCAObjectIdentifiers.keystore_branch.getId()),
                false, new DERSequence(new DERUTF8String("AKKZIDCardStore")).getEncoded());
        CsrExtensions read = new CsrExtensions(csr(extensions(altNames(
                new GeneralName(GeneralName.dNSName, "a.example.kz"),
                new GeneralName(GeneralName.rfc822Name, "admin@example.kz"),
                new GeneralName(GeneralName.iPAddress, "10.0.0.1"),
                new GeneralName(GeneralName.dNSName, "b.example.kz")), keyStoreBranch)));

        // Only dNSName entries are returned, in their original order. The rfc822Name entry
        // supplies the email, and the iPAddress entry is ignored.
        assertEquals(List.of("a.example.kz", "b.example.kz"), read.getDnsNames());
        assertEquals("admin@example.kz", read.getEmail());
        assertEquals("AKKZIDCardStore", read.getKeyStoreInfo().getKeyStoreType());

        // A request whose extensions lack both alternative names and the key-store extension
        // yields an empty list and nulls, not an exception.
        CsrExtensions withoutNames = new CsrExtensions(csr(extensions(
                new Extension(Extension.basicConstraints, true, new DERSequence().getEncoded()))));
        assertEquals(List.of(), withoutNames.getDnsNames());
        assertNull(withoutNames.getEmail());
        assertNull(withoutNames.getKeyStoreInfo());
    }

    @Test
    void requestWithoutSingleExtensionRequestValueIsRejected() throws Exception {
        PKCS10CertificationRequest none = csr();
        assertThrows(IllegalArgumentException.class, () -> new CsrExtensions(none));

        Extensions names = extensions(altNames(new GeneralName(GeneralName.dNSName, "a.example.kz")));
        // Adding the same Extensions twice gives the attribute two values, which is rejected just
        // like a missing attribute.
        PKCS10CertificationRequest two = csr(names, names);
        assertThrows(IllegalArgumentException.class, () -> new CsrExtensions(two));
    }
}
