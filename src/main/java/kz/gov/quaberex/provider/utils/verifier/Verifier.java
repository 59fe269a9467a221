/*
 * Builds a verification report for one X.509 certificate. Each entry point first copies identity
 * data (subject and issuer DNs, serial, key identifiers, certificate types) into a
 * VerifyX509CertifcateResult. It then runs the checks that the VerifierFlags select, and each
 * check appends one VerifierResult. The current overloads take a collection of CA certificates and
 * optional CRLs and hand chain validation to PKIXUtil. The deprecated overload takes a map of CA
 * certificates keyed by hex key identifier, walks the chain itself and asks OCSPUtil for
 * revocation status. All methods are static and share no state, so each single check can also be
 * called on its own.
 */
package kz.gov.quaberex.provider.utils.verifier;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.OCSPCode;
import kz.gov.quaberex.kalkan.jce.exception.ExtCertPathValidatorException;
import kz.gov.quaberex.kalkan.ocsp.CertificateStatus;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;
import kz.gov.quaberex.kalkan.ocsp.RevokedStatus;
import kz.gov.quaberex.kalkan.ocsp.UnknownStatus;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.OCSPUtil;
import kz.gov.quaberex.provider.utils.PKIXUtil;
import kz.gov.quaberex.provider.utils.X509Util;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KNCAOids;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;

public class Verifier {
	/**
	 * Convenience overload with no CRLs: passing null for crlList makes verifyChain use OCSP
	 * rather than CRLs when the status-checking mode is selected.
	 */
	public static VerifyX509CertifcateResult verifyX509Certificate(X509Certificate x509Certificate,
			Collection<X509Certificate> caCertList, VerifierFlags verifierFlags) throws CertificateParsingException,
			CertificateException, IOException, NoSuchAlgorithmException, NoSuchProviderException,
			ProviderUtilException, InvalidAlgorithmParameterException, CertPathBuilderException {
		return verifyX509Certificate(x509Certificate, caCertList, null, verifierFlags);
	}

	public static VerifyX509CertifcateResult verifyX509Certificate(X509Certificate x509Certificate,
			Collection<X509Certificate> caCertList, Collection<X509CRL> crlList, VerifierFlags verifierFlags) throws CertificateParsingException,
			CertificateException, IOException, NoSuchAlgorithmException, NoSuchProviderException,
			ProviderUtilException, InvalidAlgorithmParameterException, CertPathBuilderException {
		// Each check below runs only while every earlier result succeeded, so the first failure
		// stops the rest. Chain validation always runs last, and its mode comes from
		// verifierFlags.
		VerifyX509CertifcateResult result = new VerifyX509CertifcateResult();
		// Both DNs are parsed once and reused for the string forms, the issuer common name and the
		// subject RDN map below.
		X509Name x509Name = X509Util.getSubjectDN(x509Certificate);
		X509Name issuerX509Name = X509Util.getIssuerDN(x509Certificate);
		result.setX509Certificate(x509Certificate);
		result.setListExtKeyUsageOid(x509Certificate.getExtendedKeyUsage());
		result.setSubjectDN(x509Name.toString());
		result.setIssuerDN(issuerX509Name.toString());
		// Takes the CN value at index 0 of the issuer name, so only the first CN is reported when
		// the issuer has several.
		result.setIssuerCommonName(X509Util.getRdn(issuerX509Name, X509Name.CN, 0));
		result.setMapRdnOidValue(X509Util.getRDNMapWithArrayValues(x509Name));
		// BigInteger.toString(16) gives lowercase hex without leading zeros, so serial 255 becomes
		// "ff" and serial 4096 becomes "1000".
		result.setSerialNumber(x509Certificate.getSerialNumber().toString(16));
		// The key identifier is stored as a hex string; the deprecated overload uses this exact
		// string as the lookup key into its CA map.
		result.setAuthorityKeyIdentifier(Hex.encodeStr(X509Util.getAuthorityKeyIdentifier(x509Certificate)));
		result.setSubjectKeyIdentifier(X509Util.getKeyId(x509Certificate));
		// Records which verification mode the flags carry, so callers can read it back from the
		// result.
		result.setCurrentVerificationType(verifierFlags.getCurrentVerificationType());
		// The type set is computed once here and passed into both certificate-type checks, so they
		// do not re-read the certificate.
		result.setSetKNCACertificateType(X509Util.getKNCACertificateType(x509Certificate));
		// IIN and BIN are read once from the populated result and handed to verifyKNCAUser further
		// down.
		String iin = result.getIin();
		String bin = result.getBin();
		// Here the person flag comes only from the person extended key usage, unlike the
		// deprecated overload, which special-cases isExCaCert certificates.
		result.setPersonCert(X509Util.containsExtKeyUsage(x509Certificate, KNCAOids.KNCA_PERSON));

		if (result.isValid()
				&& verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_TYPE_AUTHENTICATION)) {
			// Passing the precomputed set avoids the null branch in
			// verifyKNCACertificateTypeAuthentication that would recompute it.
			result.addVerifierResult(verifyKNCACertificateTypeAuthentication(x509Certificate, result.getSetKNCACertificateType()));
		}

		if (result.isValid()
				&& verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_TYPE_SIGNATURE)) {
			result.addVerifierResult(verifyKNCACertificateTypeSignature(x509Certificate, result.getSetKNCACertificateType()));
		}

		if (result.isValid()
				&& verifierFlags
						.containsVerifierType(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR)) {
			result.addVerifierResult(verifyExtKeyUsageKNCAAdministrator(x509Certificate));
		}

		if (result.isValid()
				&& verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_MANAGER)) {
			result.addVerifierResult(verifyExtKeyUsageKNCAManager(x509Certificate));
		}

		if (result.isValid()
				&& verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_OPERATOR)) {
			result.addVerifierResult(verifyExtKeyUsageKNCAOperator(x509Certificate));
		}

		if (result.isValid()
				&& verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_HEAD)) {
			result.addVerifierResult(verifyExtKeyUsageKNCACompanyHead(x509Certificate));
		}

		if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_KNCA_USER)) {
			// The authority key identifier is passed as the method signature requires; the outcome
			// is decided by the key-usage OIDs, IIN and BIN.
			result.addVerifierResult(verifyKNCAUser(x509Certificate, result.getAuthorityKeyIdentifier(), iin, bin));
		}

		// Chain validation is not gated by its own flag; verifyChain picks a PKIX mode from the
		// flags itself.
		if (result.isValid()) {
			VerifierResult vResult = verifyChain(x509Certificate, caCertList, crlList, verifierFlags);
			// verifyChain returns null when none of the three validity flags is set, and in that
			// case no chain entry is added to the result.
			if (vResult != null) {
				result.addVerifierResult(vResult);			
			}
		}

		return result;
	}

	/**
	 * Older flow: it checks time validity explicitly, walks the chain through mapCaCert keyed by
	 * hex authority key identifier, and can query an OCSP responder at ocspUrl with the given
	 * provider.
	 */
	@Deprecated
	public static VerifyX509CertifcateResult verifyX509Certificate(X509Certificate x509Certificate,
			Map<String, X509Certificate> mapCaCert, Provider provider, URL ocspUrl,
			VerifierFlags verifierFlags) throws CertificateParsingException, CertificateException, IOException,
			NoSuchAlgorithmException, NoSuchProviderException, OCSPException, ProviderUtilException {
		VerifyX509CertifcateResult result = new VerifyX509CertifcateResult();
		X509Name x509Name = X509Util.getSubjectDN(x509Certificate);
		X509Name issuerX509Name = X509Util.getIssuerDN(x509Certificate);
		result.setX509Certificate(x509Certificate);
		result.setListExtKeyUsageOid(x509Certificate.getExtendedKeyUsage());
		result.setSubjectDN(x509Name.toString());
		result.setIssuerDN(issuerX509Name.toString());
		result.setIssuerCommonName(X509Util.getRdn(issuerX509Name, X509Name.CN, 0));
		result.setMapRdnOidValue(X509Util.getRDNMapWithArrayValues(x509Name));
		result.setSerialNumber(x509Certificate.getSerialNumber().toString(16));
		result.setAuthorityKeyIdentifier(Hex.encodeStr(X509Util.getAuthorityKeyIdentifier(x509Certificate)));
		result.setSubjectKeyIdentifier(X509Util.getKeyId(x509Certificate));
		result.setCurrentVerificationType(verifierFlags.getCurrentVerificationType());
		result.setSetKNCACertificateType(X509Util.getKNCACertificateType(x509Certificate));
		String iin = result.getIin();
		String bin = result.getBin();

		// For certificates that isExCaCert accepts, the person flag is inferred from the absence
		// of a BIN instead of from extended key usage.
		if (X509Util.isExCaCert(x509Certificate)) {
			// The test is null only, so an empty BIN string still counts as a company certificate
			// here, while verifyKNCAUser treats an empty BIN as no BIN.
			result.setPersonCert(bin == null);
		} else {
			result.setPersonCert(X509Util.containsExtKeyUsage(x509Certificate, KNCAOids.KNCA_PERSON));
		}

		if (result.isValid()
				&& verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_TIME_VALIDITY)) {
			result.addVerifierResult(verifyTimeValidity(x509Certificate));
		}

		if (result.isValid()
				&& verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_TYPE_AUTHENTICATION)) {
			result.addVerifierResult(verifyKNCACertificateTypeAuthentication(x509Certificate, result.getSetKNCACertificateType()));
		}

		if (result.isValid()
				&& verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_TYPE_SIGNATURE)) {
			result.addVerifierResult(verifyKNCACertificateTypeSignature(x509Certificate, result.getSetKNCACertificateType()));
		}

		if (result.isValid()
				&& verifierFlags
						.containsVerifierType(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR)) {
			result.addVerifierResult(verifyExtKeyUsageKNCAAdministrator(x509Certificate));
		}

		if (result.isValid()
				&& verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_MANAGER)) {
			result.addVerifierResult(verifyExtKeyUsageKNCAManager(x509Certificate));
		}

		if (result.isValid()
				&& verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_OPERATOR)) {
			result.addVerifierResult(verifyExtKeyUsageKNCAOperator(x509Certificate));
		}

		if (result.isValid()
				&& verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_HEAD)) {
			result.addVerifierResult(verifyExtKeyUsageKNCACompanyHead(x509Certificate));
		}

		if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_KNCA_USER)) {
			result.addVerifierResult(verifyKNCAUser(x509Certificate, result.getAuthorityKeyIdentifier(), iin, bin));
		}

		// The CA time-validity flag is turned into a boolean, so each CA certificate in the walk
		// is also checked against the current time.
		if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CHAIN)) {
			result.addVerifierResult(verifyChain(x509Certificate, mapCaCert, result.getAuthorityKeyIdentifier(), provider, 
					verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CACERT_TIME_VALIDITY)));
		}

		// OCSP runs after the chain check, so its CA lookup by authority key identifier happens
		// only when the chain step (if enabled) succeeded.
		if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_OCSP_STATUS)) {
			result.addVerifierResult(verifyOCSPStatus(x509Certificate, mapCaCert, result.getAuthorityKeyIdentifier(),
					provider, ocspUrl));
		}

		return result;
	}

	/**
	 * Verify Time Validity of X509Certificate
	 */
	public static VerifierResult verifyTimeValidity(X509Certificate cert) {
		// Always returns a result and never throws: both validity exceptions from checkValidity
		// are mapped to distinct codes.
		VerifierResult vr;
		try {
			// checkValidity compares notBefore and notAfter against the current system time.
			cert.checkValidity();
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_TIME_VALIDITY,
					VerifierResultCode.SUCCESS);
		} catch (CertificateExpiredException e) {
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_TIME_VALIDITY,
					VerifierResultCode.X509CERTIFICATE_VALIDITY_EXPIRED);
		} catch (CertificateNotYetValidException e) {
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_TIME_VALIDITY,
					VerifierResultCode.X509CERTIFICATE_VALIDITY_NOT_YET_VALID);
		}
		return vr;
	}

	/**
	 * Verify ExtKeyUsageKNCAAdministrator of X509Certificate
	 */
	public static VerifierResult verifyExtKeyUsageKNCAAdministrator(X509Certificate cert)
			throws CertificateParsingException {
		VerifierResult vr;
		// Passes when the certificate's extended key usage list contains the administrator OID; a
		// CertificateParsingException while reading that list propagates to the caller.
		if (X509Util.containsExtKeyUsage(cert, KNCAOids.KNCA_ADMINISTRATOR)) {
			vr = new VerifierResult(
					VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR,
					VerifierResultCode.SUCCESS);
		} else {
			vr = new VerifierResult(
					VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR,
					VerifierResultCode.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR_FAIL);
		}
		return vr;
	}

	/**
	 * Verify KNCACertificateType Signature of X509Certificate
	 */
	public static VerifierResult verifyKNCACertificateTypeSignature(X509Certificate cert, Set<KNCACertificateType> types)
			throws IOException, ProviderUtilException, CertificateParsingException {
		VerifierResult vr;
		// A null set means the caller did not precompute types, so they are derived from the
		// certificate; an empty set simply fails the check.
		if(types == null) {
			types = X509Util.getKNCACertificateType(cert);
		}
		if (types.contains(KNCACertificateType.SIGNATURE)) {
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_TYPE_SIGNATURE,
					VerifierResultCode.SUCCESS);
		} else {
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_TYPE_SIGNATURE,
					VerifierResultCode.X509CERTIFICATE_TYPE_SIGNATURE_FAIL);
		}
		return vr;
	}

	/**
	 * Verify KNCACertificateType Authentication of X509Certificate
	 */
	public static VerifierResult verifyKNCACertificateTypeAuthentication(X509Certificate cert, 
			Set<KNCACertificateType> types) throws IOException, ProviderUtilException, CertificateParsingException {
		VerifierResult vr;
		// Same null fallback as the signature-type check, so either check can be called directly
		// without a precomputed set.
		if(types == null) {
			types = X509Util.getKNCACertificateType(cert);
		}
		if (types.contains(KNCACertificateType.AUTHENTICATION)) {
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_TYPE_AUTHENTICATION,
					VerifierResultCode.SUCCESS);
		} else {
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_TYPE_AUTHENTICATION,
					VerifierResultCode.X509CERTIFICATE_TYPE_AUTHENTICATION_FAIL);
		}
		return vr;
	}

	/**
	 * Verify ExtKeyUsageKNCAManager of X509Certificate
	 */
	public static VerifierResult verifyExtKeyUsageKNCAManager(X509Certificate cert)
			throws CertificateParsingException {
		VerifierResult vr;
		// Same pattern as the administrator check, but for the manager OID, with its own fail
		// code.
		if (X509Util.containsExtKeyUsage(cert, KNCAOids.KNCA_MANAGER)) {
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_MANAGER,
					VerifierResultCode.SUCCESS);
		} else {
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_MANAGER,
					VerifierResultCode.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_MANAGER_FAIL);
		}
		return vr;
	}

	/**
	 * Verify ExtKeyUsageKNCAOperator of X509Certificate
	 */
	public static VerifierResult verifyExtKeyUsageKNCAOperator(X509Certificate cert)
			throws CertificateParsingException {
		VerifierResult vr;
		// Same pattern for the operator OID.
		if (X509Util.containsExtKeyUsage(cert, KNCAOids.KNCA_OPERATOR)) {
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_OPERATOR,
					VerifierResultCode.SUCCESS);
		} else {
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_OPERATOR,
					VerifierResultCode.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_OPERATOR_FAIL);
		}
		return vr;
	}

	/**
	 * Verify ExtKeyUsageKNCACompanyHead of X509Certificate
	 */
	public static VerifierResult verifyExtKeyUsageKNCACompanyHead(X509Certificate cert)
			throws CertificateParsingException {
		VerifierResult vr;
		// Same pattern for the company-head OID.
		if (X509Util.containsExtKeyUsage(cert, KNCAOids.KNCA_COMPANY_HEAD)) {
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_HEAD,
					VerifierResultCode.SUCCESS);
		} else {
			vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_HEAD,
					VerifierResultCode.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_HEAD_FAIL);
		}
		return vr;
	}

	/**
	 * Verify KNCAUser of X509Certificate
	 */
	public static VerifierResult verifyKNCAUser(X509Certificate cert, String authorityKeyIdentifier,
			String iin, String bin) throws CertificateParsingException {
		// Classifies the holder as person or company, then checks that the identifying RDN values
		// needed for that class are present, returning at the first failing rule.
		boolean isPerson = false, isCompany = false;
		if (X509Util.isExCaCert(cert)) {
			// For isExCaCert certificates, the class depends only on the BIN: a non-empty BIN
			// means company, anything else means person, so the both and neither outcomes below
			// cannot occur for them.
			isCompany = bin != null && !bin.isEmpty();
			isPerson = !isCompany;
		} else {
			if (X509Util.containsExtKeyUsage(cert, KNCAOids.KNCA_PERSON)) {
				isPerson = true;
			}
			if (X509Util.containsExtKeyUsage(cert, KNCAOids.KNCA_COMPANY)) {
				isCompany = true;
			}
			// Example: a certificate carrying both the person and the company OIDs returns the
			// both code before IIN or BIN are looked at.
			if (isPerson && isCompany) {
				return new VerifierResult(VerifierType.X509CERTIFICATE_KNCA_USER,
						VerifierResultCode.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_BOTH_PERSON_COMPANY);
			}
			if (!isCompany && !isPerson) {
				return new VerifierResult(
						VerifierType.X509CERTIFICATE_KNCA_USER,
						VerifierResultCode.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_NONE_PERSON_COMPANY);
			}
		}
		// An IIN is required for every holder, person or company, so a company certificate without
		// an IIN fails with this code, not the OU code.
		if (iin == null || iin.isEmpty()) {
			return new VerifierResult(VerifierType.X509CERTIFICATE_KNCA_USER,
					VerifierResultCode.X509CERTIFICATE_CONTAINS_NONE_RDN_SERIALNUMBER);
		}
		// Only companies need a BIN; for isExCaCert companies a non-empty BIN is already
		// guaranteed, so this fires only for OID-classified companies.
		if (isCompany && (bin == null || bin.isEmpty())) {
			return new VerifierResult(VerifierType.X509CERTIFICATE_KNCA_USER,
					VerifierResultCode.X509CERTIFICATE_CONTAINS_NONE_RDN_OU);
		}
		return new VerifierResult(VerifierType.X509CERTIFICATE_KNCA_USER, VerifierResultCode.SUCCESS);
	}

	/**
	 * Verify X509Certificate Chain
	 */
	@Deprecated
	public static VerifierResult verifyChain(X509Certificate cert,
			Map<String, X509Certificate> mapCaCert, String authorityKeyIdentifier, Provider provider, boolean caCertTimeValidity)
			throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException,
			ProviderUtilException {
		// Walks from the leaf up to a self-signed root, verifying each certificate's signature
		// with the key of the certificate that its authority key identifier selects from
		// mapCaCert.
		X509Certificate signedCert = null, caCert = null;
		String signedCertAuthorityKeyIdentifier = null, caCertAuthorityKeyIdentifier = null;
		boolean verified = false;
		do {
			// The first pass starts from the leaf; later passes look up the previous CA again,
			// since signedCertAuthorityKeyIdentifier still holds the previous key id at this
			// point.
			signedCert = signedCert == null ? cert : mapCaCert.get(signedCertAuthorityKeyIdentifier);
			signedCertAuthorityKeyIdentifier = signedCertAuthorityKeyIdentifier == null ? authorityKeyIdentifier
					: caCertAuthorityKeyIdentifier;
			caCert = mapCaCert.get(signedCertAuthorityKeyIdentifier);
			// Any missing link, including a root that is absent from the map, ends the walk with
			// CA_CERT_NOT_FOUND.
			if (caCert == null) {
				return new VerifierResult(VerifierType.X509CERTIFICATE_CHAIN,
						VerifierResultCode.CA_CERT_NOT_FOUND);
			}
			try {
				caCertAuthorityKeyIdentifier = Hex.encodeStr(X509Util.getAuthorityKeyIdentifier(caCert));
			} catch (ProviderUtilException pue) {
				// A CA without the authority key identifier extension is treated as self-issued:
				// reusing the same key id makes the next pass look up this CA again and verify it
				// against itself.
				if (pue.getCode().equals(ProviderUtilExceptionCode.EXTENSION_NOT_FOUND)) {
					caCertAuthorityKeyIdentifier = signedCertAuthorityKeyIdentifier;
				}
			}
			// CA validity is checked before its signature is used, so an expired intermediate
			// fails even when its signature is correct.
			if (caCertTimeValidity) {
				try {
					caCert.checkValidity();
				} catch (CertificateExpiredException e) {
					return new VerifierResult(VerifierType.X509CERTIFICATE_CHAIN,
							VerifierResultCode.CA_CERT_VALIDITY_EXPIRED);
				} catch (CertificateNotYetValidException e) {
					return new VerifierResult(VerifierType.X509CERTIFICATE_CHAIN,
							VerifierResultCode.CA_CERT_VALIDITY_NOT_YET_VALID);
				}
			}
			try {
				// The provider is named explicitly for signature verification, so an unregistered
				// provider name propagates as NoSuchProviderException.
				signedCert.verify(caCert.getPublicKey(), provider.getName());
			} catch (InvalidKeyException | SignatureException e) {
				return new VerifierResult(VerifierType.X509CERTIFICATE_CHAIN,
						VerifierResultCode.X509CERTIFICATE_INVALID_CHAIN);
			}
			// The loop ends only when a certificate has been verified against itself, which the
			// walk treats as reaching the root.
			verified = signedCert.equals(caCert);
		} while (!verified);
		return new VerifierResult(VerifierType.X509CERTIFICATE_CHAIN, VerifierResultCode.SUCCESS);
	}

	/**
	 * Picks one PKIX mode by precedence: allow-expired first, then with-status, then plain
	 * validity; if none of these flags is set it returns null and nothing is validated.
	 */
	public static VerifierResult verifyChain(X509Certificate x509Certificate,
			Collection<X509Certificate> caCertList, Collection<X509CRL> crlList, VerifierFlags verifierFlags)
			throws CertPathBuilderException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchProviderException, ProviderUtilException {
		try {
			if (verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_VALIDITY_ALLOW_EXPIRED)) {
				PKIXUtil pkixUtil = new PKIXUtil(x509Certificate, caCertList);
				// allowExpired returns the configured validator, which is what validate runs on.
				pkixUtil.allowExpired().validate();
				return new VerifierResult(VerifierType.X509CERTIFICATE_VALIDITY_ALLOW_EXPIRED, VerifierResultCode.SUCCESS); 
			} else if (verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_VALIDITY_WITH_STATUS)) {
				PKIXUtil pkixUtil = new PKIXUtil(x509Certificate, caCertList);
				// Revocation source depends only on whether CRLs were supplied: null selects OCSP,
				// while a non-null collection, even an empty one, selects CRL checking.
				if (crlList == null) {
					pkixUtil = pkixUtil.withOCSP();
				} else {
					pkixUtil = pkixUtil.withCRL(crlList);
				}
				pkixUtil.validate();
				return new VerifierResult(VerifierType.X509CERTIFICATE_VALIDITY_WITH_STATUS, VerifierResultCode.SUCCESS); 
			} else if (verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_VALIDITY)) {
				PKIXUtil pkixUtil = new PKIXUtil(x509Certificate, caCertList);
				pkixUtil.validate();
				return new VerifierResult(VerifierType.X509CERTIFICATE_VALIDITY, VerifierResultCode.SUCCESS); 
			} else {
				return null;
			}
		} catch (ProviderUtilException pue) {
			// Failures arrive wrapped as ProviderUtilException, then CertPathBuilderException,
			// then ExtCertPathValidatorException, and the innermost cause picks the result code;
			// every mapped code is reported under X509CERTIFICATE_VALIDITY whichever mode was
			// requested.
			if (pue.getCause() != null && pue.getCause() instanceof CertPathBuilderException) {
				CertPathBuilderException e = (CertPathBuilderException) pue.getCause();
				if (e.getCause() != null && e.getCause() instanceof ExtCertPathValidatorException) {
					ExtCertPathValidatorException ee = (ExtCertPathValidatorException) e.getCause();
					// Expiry and not-yet-valid are tested before the generic
					// CertPathValidatorException branch, so time failures get their own codes.
					if (ee.getCause() != null && ee.getCause() instanceof CertificateExpiredException) {
						return new VerifierResult(VerifierType.X509CERTIFICATE_VALIDITY, 
								VerifierResultCode.X509CERTIFICATE_VALIDITY_EXPIRED);
					} else if (ee.getCause() != null && ee.getCause() instanceof CertificateNotYetValidException) {
						return new VerifierResult(VerifierType.X509CERTIFICATE_VALIDITY, 
								VerifierResultCode.X509CERTIFICATE_VALIDITY_NOT_YET_VALID);
					} else if (ee.getCause() != null && ee.getCause() instanceof CertPathValidatorException) {
						CertPathValidatorException eee = (CertPathValidatorException) ee.getCause();
						// Revocation problems surface as a KalkanException nested in the path
						// validator exception; its OCSP error code selects revoked, unknown,
						// nonce-mismatch or unverified-response.
						if (eee.getCause() != null && eee.getCause() instanceof KalkanException) {
							KalkanException ke = (KalkanException) eee.getCause();
							if (ke.getErrorCode().equals(OCSPCode.STATUS_REVOKED)) {
								return new VerifierResult(VerifierType.X509CERTIFICATE_VALIDITY, 
										VerifierResultCode.X509CERTIFICATE_OCSP_STATUS_REVOKED);
							} else if (ke.getErrorCode().equals(OCSPCode.STATUS_UNKNOWN)) {
								return new VerifierResult(VerifierType.X509CERTIFICATE_VALIDITY, 
										VerifierResultCode.X509CERTIFICATE_OCSP_STATUS_UNKNOWN);
							} else if (ke.getErrorCode().equals(OCSPCode.NONCES_NOT_EQUAL)) {
								return new VerifierResult(VerifierType.X509CERTIFICATE_VALIDITY, 
										VerifierResultCode.X509CERTIFICATE_OCSP_NOT_EQUAL_NONCES);
							} else if (ke.getErrorCode().equals(OCSPCode.OCSP_RESP_NOT_VERIFIED)) {
								return new VerifierResult(VerifierType.X509CERTIFICATE_VALIDITY, 
										VerifierResultCode.X509CERTIFICATE_OCSP_RESPONSE_NOT_VERIFIED);
							}
						}
					} else if (ee.getCause() != null && ee.getCause() instanceof InvalidKeyException) {
						return new VerifierResult(VerifierType.X509CERTIFICATE_VALIDITY, 
								VerifierResultCode.X509CERTIFICATE_INVALID_CHAIN);
					}
				}
			}
			// Causes not matched above, including KalkanException codes outside the four handled,
			// fall through to here: a missing issuer becomes an invalid-chain result, and
			// everything else is rethrown to the caller.
			if (pue.getCode().equals(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND)) {
				return new VerifierResult(VerifierType.X509CERTIFICATE_VALIDITY, 
						VerifierResultCode.X509CERTIFICATE_INVALID_CHAIN);
			} else {
				throw pue;
			}
		}
	}

	/**
	 * Verify X509Certificate OCSP Status
	 */
	@Deprecated
	public static VerifierResult verifyOCSPStatus(X509Certificate cert,
			Map<String, X509Certificate> mapCaCert, String authorityKeyIdentifier, Provider provider, URL ocspUrl)
			throws IOException, OCSPException, NoSuchProviderException {
		try {
			// The issuer is found by the leaf's hex authority key identifier, so the map keys must
			// use the same Hex.encodeStr form.
			X509Certificate caCert = mapCaCert.get(authorityKeyIdentifier);
			// The OCSP request is made with SHA-1 hashing, the GET request method and the
			// configured provider against ocspUrl.
			CertificateStatus status = OCSPUtil.verify(cert, caCert, ocspUrl,
					KalkanHashAlgorithm.HASH_SHA1, KNCAServiceRequestMethod.GET, false, provider);
			// A null status is read as good, because OCSPUtil.verify returns null here for a
			// certificate that is not revoked or unknown.
			if (status == null) {
				return new VerifierResult(VerifierType.X509CERTIFICATE_OCSP_STATUS, VerifierResultCode.SUCCESS);
			} else if (status instanceof RevokedStatus) {
				return new VerifierResult(VerifierType.X509CERTIFICATE_OCSP_STATUS, VerifierResultCode.X509CERTIFICATE_OCSP_STATUS_REVOKED);
			} else if (status instanceof UnknownStatus) {
				return new VerifierResult(VerifierType.X509CERTIFICATE_OCSP_STATUS, VerifierResultCode.X509CERTIFICATE_OCSP_STATUS_UNKNOWN);
			} else {
				// Any other status type is not mapped to a result code and is raised as
				// OCSPException.
				throw new OCSPException("Unknown status");
			}
		} catch (ProviderUtilException e) {
			// Only the nonce-mismatch code gets its own result; every other ProviderUtilException
			// from the request is reported as an unverified response, not thrown.
			if (e.getCode().equals(ProviderUtilExceptionCode.OCSP_NOT_EQUAL_NONCES)) {
				return new VerifierResult(VerifierType.X509CERTIFICATE_OCSP_STATUS, VerifierResultCode.X509CERTIFICATE_OCSP_NOT_EQUAL_NONCES);
			} else {
				return new VerifierResult(VerifierType.X509CERTIFICATE_OCSP_STATUS, VerifierResultCode.X509CERTIFICATE_OCSP_RESPONSE_NOT_VERIFIED);
			}
		}
	}
}
