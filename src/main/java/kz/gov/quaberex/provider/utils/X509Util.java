/*
 * Static readers for X.509 certificates built on the kalkan ASN.1 classes. They cover subject and
 * issuer names, single RDN values and RDN maps by OID, the authority and subject key identifiers,
 * the purposes derived from key usage bits and extended key usage OIDs, and whether any
 * certificate policy is a KNCA one. Key identifier lookups go through getExtension, which turns a
 * missing extension into ProviderUtilException EXTENSION_NOT_FOUND and otherwise hands the raw
 * extension bytes to X509ExtensionUtil.fromExtensionValue for parsing.
 */
package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import kz.gov.quaberex.kalkan.asn1.ASN1Sequence;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.x509.AuthorityKeyIdentifier;
import kz.gov.quaberex.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.quaberex.kalkan.asn1.x509.PolicyInformation;
import kz.gov.quaberex.kalkan.asn1.x509.SubjectKeyIdentifier;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.jce.PrincipalUtil;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.kalkan.x509.extension.X509ExtensionUtil;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KNCAOids;
import kz.gov.quaberex.reference.KeyUsageType;

/**
 * Чтение полей и расширений X509 сертификата
 */
public class X509Util {

    /**
     * Matched against policy OID strings in isExCaCert; a certificate with any one of these is
     * treated as KNCA-issued.
     */
    private static final List<String> KNCA_POLICIES = Arrays.asList(
            KNCAOids.KNCA_POLICY_COMPANY_SIGN, KNCAOids.KNCA_POLICY_COMPANY_AUTH,
            KNCAOids.KNCA_POLICY_INDIVIDUAL_SIGN, KNCAOids.KNCA_POLICY_INDIVIDUAL_AUTH,
            KNCAOids.KNCA_POLICY_SSL, KNCAOids.KNCA_POLICY_KAZNACHEYSTVO_AUTH,
            KNCAOids.KNCA_POLICY_KAZNACHEYSTVO_SIGN);

    public static boolean containsExtKeyUsage(X509Certificate cert, String oid) throws CertificateParsingException {
        // getExtendedKeyUsage returns null when the extension is absent, which counts as not
        // containing the OID.
        List<String> extKeyUsage = cert.getExtendedKeyUsage();
        return extKeyUsage != null && extKeyUsage.contains(oid);
    }

    /**
     * Key identifier of the Authority Key Identifier extension; EXTENSION_NOT_FOUND when the
     * extension or its key identifier is absent.
     */
    public static byte[] getAuthorityKeyIdentifier(X509Certificate cert) throws IOException, ProviderUtilException {
        byte[] keyId = AuthorityKeyIdentifier.getInstance(
                getExtension(cert, X509Extensions.AuthorityKeyIdentifier)).getKeyIdentifier();
        if (keyId == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.EXTENSION_NOT_FOUND);
        }
        return keyId;
    }

    /**
     * Subject Key Identifier in lower-case hex, the form CA certificates are looked up by.
     */
    public static String getKeyId(X509Certificate cert) throws IOException, ProviderUtilException {
        // A missing Subject Key Identifier extension surfaces as EXTENSION_NOT_FOUND from
        // getExtension.
        return Hex.encodeStr(SubjectKeyIdentifier.getInstance(
                getExtension(cert, X509Extensions.SubjectKeyIdentifier)).getKeyIdentifier());
    }

    public static X509Name getSubjectDN(X509Certificate cert) throws CertificateEncodingException {
        return PrincipalUtil.getSubjectX509Principal(cert);
    }

    public static X509Name getIssuerDN(X509Certificate cert) throws CertificateEncodingException {
        return PrincipalUtil.getIssuerX509Principal(cert);
    }

    /**
     * Value number index of the given RDN, or null when there are fewer values.
     */
    public static String getRdn(X509Name name, DERObjectIdentifier oid, int index) {
        // Values of one attribute in name order; with a single CN, index 0 gives it and index 1
        // gives null.
        Vector<?> values = name.getValues(oid);
        return index < values.size() ? (String) values.get(index) : null;
    }

    /**
     * RDN values grouped by OID string (for example X509Name.CN.getId()), in name order.
     */
    public static Map<String, String[]> getRDNMapWithArrayValues(X509Name name) {
        Vector<?> oids = name.getOIDs();
        Vector<?> values = name.getValues();
        Map<String, List<String>> lists = new LinkedHashMap<>();
        for (int i = 0; i < oids.size(); i++) {
            lists.computeIfAbsent(((DERObjectIdentifier) oids.get(i)).getId(), k -> new ArrayList<>())
                    .add((String) values.get(i));
        }
        Map<String, String[]> map = new LinkedHashMap<>();
        // Lists are converted only after grouping, so each OID ends up with all its values in one
        // array.
        lists.forEach((oid, list) -> map.put(oid, list.toArray(new String[0])));
        return map;
    }

    /**
     * Purposes of the certificate from its key usage and extended key usage.
     */
    public static Set<KNCACertificateType> getKNCACertificateType(X509Certificate cert)
            throws CertificateParsingException {
        Set<KNCACertificateType> types = EnumSet.noneOf(KNCACertificateType.class);
        // getKeyUsage returns null when the extension is absent; then only the extended key usage
        // checks below decide.
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null) {
            // The bit positions come from KeyUsageType; a certificate with digitalSignature and
            // keyEncipherment but no nonRepudiation is AUTHENTICATION only.
            if (keyUsage[KeyUsageType.NONREPUDIATION.getIntValue()]) {
                types.add(KNCACertificateType.SIGNATURE);
            }
            // digitalSignature alone is not enough; it must come with keyEncipherment or
            // keyAgreement.
            if (keyUsage[KeyUsageType.DIGITAL_SIGNATURE.getIntValue()]
                    && (keyUsage[KeyUsageType.KEY_ENCIPHERMENT.getIntValue()]
                    || keyUsage[KeyUsageType.KEY_AGREEMENT.getIntValue()])) {
                types.add(KNCACertificateType.AUTHENTICATION);
            }
        }
        // clientAuth adds AUTHENTICATION even without key usage bits; EnumSet ignores it when the
        // bits already added it.
        if (containsExtKeyUsage(cert, KeyPurposeId.id_kp_clientAuth.getId())) {
            types.add(KNCACertificateType.AUTHENTICATION);
        }
        if (containsExtKeyUsage(cert, KeyPurposeId.id_kp_serverAuth.getId())) {
            types.add(KNCACertificateType.SSL);
        }
        if (containsExtKeyUsage(cert, KeyPurposeId.id_kp_OCSPSigning.getId())) {
            types.add(KNCACertificateType.OCSP_RESPONSE_SIGNING);
        }
        if (containsExtKeyUsage(cert, KeyPurposeId.id_kp_timeStamping.getId())) {
            types.add(KNCACertificateType.TSP_SIGNING);
        }
        return types;
    }

    /**
     * True when none of the certificate policies is a KNCA policy, i.e. the certificate was issued
     * by an external CA.
     */
    public static boolean isExCaCert(X509Certificate cert) throws CertificateParsingException {
        // A certificate without a CertificatePolicies extension counts as externally issued.
        byte[] ext = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
        if (ext == null) {
            return true;
        }
        try {
            // Parse failures and runtime errors such as a failed cast are rethrown as
            // CertificateParsingException, so callers handle one checked type.
            ASN1Sequence policies = (ASN1Sequence) X509ExtensionUtil.fromExtensionValue(ext);
            for (int i = 0; i < policies.size(); i++) {
                String policy = PolicyInformation.getInstance(policies.getObjectAt(i)).getPolicyIdentifier().getId();
                // Returns at the first KNCA policy; an empty policy sequence falls through to
                // true.
                if (KNCA_POLICIES.contains(policy)) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            throw new CertificateParsingException(e);
        }
    }

    private static Object getExtension(X509Certificate cert, DERObjectIdentifier oid)
            throws IOException, ProviderUtilException {
        // getExtensionValue returns null when the certificate lacks the extension.
        byte[] ext = cert.getExtensionValue(oid.getId());
        if (ext == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.EXTENSION_NOT_FOUND);
        }
        return X509ExtensionUtil.fromExtensionValue(ext);
    }
}
