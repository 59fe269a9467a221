/*
 * Checks end-entity certificates for revocation over OCSP, as a PKIXCertPathChecker that runs in
 * reverse mode only. check finds the issuer in the CA map and takes the responder URL from a
 * system property or from the certificate's Authority Information Access extension. It builds the
 * request with generateOCSPRequest and sends it by GET or POST through sendOCSPRequest. It then
 * validates the nonce, the responder certificate (via checkOCSPCert), the signature, the time
 * window, the CertID and the status. Every failure surfaces as CertPathValidatorException, and the
 * last parsed basic response stays readable through getBasicOCSPResponse.
 */
package kz.gov.quaberex.kalkan.pkix.checker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kz.gov.quaberex.kalkan.asn1.ASN1InputStream;
import kz.gov.quaberex.kalkan.asn1.DERObject;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.ocsp.ResponderID;
import kz.gov.quaberex.kalkan.asn1.x509.AccessDescription;
import kz.gov.quaberex.kalkan.asn1.x509.AuthorityInformationAccess;
import kz.gov.quaberex.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extension;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.asn1.x509.X509ObjectIdentifiers;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.OCSPCode;
import kz.gov.quaberex.kalkan.ocsp.BasicOCSPResp;
import kz.gov.quaberex.kalkan.ocsp.CertificateID;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;
import kz.gov.quaberex.kalkan.ocsp.OCSPReq;
import kz.gov.quaberex.kalkan.ocsp.OCSPReqGenerator;
import kz.gov.quaberex.kalkan.ocsp.OCSPResp;
import kz.gov.quaberex.kalkan.ocsp.OCSPRespStatus;
import kz.gov.quaberex.kalkan.ocsp.RespID;
import kz.gov.quaberex.kalkan.ocsp.RevokedStatus;
import kz.gov.quaberex.kalkan.ocsp.SingleResp;
import kz.gov.quaberex.kalkan.ocsp.UnknownStatus;
import kz.gov.quaberex.kalkan.util.encoders.Base64;

/**
 * Checking chain by OCSP
 */
public class KNCAOCSPChecker extends PKIXCertPathChecker {

	/** Timeout for OCSP connection */
	private static final int TIMEOUT = 5000;

	/** Reason of revocation */
	public static final String REV_REASON = "reason";
	/** Time of Revocation */
	public static final String REV_TIME = "time";

	/** OCSP request method - GET or POST */
	private String httpMethod;

	/** Prop for OCSP allowed period */
	public static final String OCSP_ALLOWED_PERIOD_PROP = "knca.ocsp.allowedperiod";

	/** Prop for OCSP responder URL */
	public static final String OCSP_RESPONDER_URL_PROP = "knca.ocspresponderURL";

	/** OCSP allowed period */
	private static int allowedPeriod;

	/** List of CA certs */
	private Map<X500Principal, X509Certificate> caCertsMap;

	/** null - no nonce is used */
	private byte[] nonce;

	/** Hash algorithm oid to hash issuerNameHash and issuerKeyHash */
	private String hashAlgOid;

	/** Name of provider which implements hash algorithm */
	private String provider;

	/**
	 * Set by check as soon as the response is parsed, before the later validations. It can
	 * therefore hold a response that then failed a check, and it is null until a check reaches
	 * that point.
	 */
	private BasicOCSPResp basicOCSPResponse;

	static {
		// The default allowed period is 300000 ms, five minutes. A property value that is not an
		// integer leaves this default in place.
		Integer allowedPeriodPropValue = 300000;
		try {
			allowedPeriodPropValue = Integer.valueOf(System.getProperty(
					OCSP_ALLOWED_PERIOD_PROP, allowedPeriodPropValue.toString()));
		} catch (NumberFormatException ex) {
		}
		// Caps the period at 3600000 ms, one hour. For example, a property of 7200000 becomes
		// 3600000, while 60000 stays 60000.
		allowedPeriod = allowedPeriodPropValue >= 3600000 ? 3600000
				: allowedPeriodPropValue;
	}

	/**
	 * @param caCertsMap
	 *            List of CA certs
	 */
	public KNCAOCSPChecker(Map<X500Principal, X509Certificate> caCertsMap) {
		// Defaults are SHA-1 CertID hashing, GET requests, no nonce and the KALKAN provider.
		this(caCertsMap, CertificateID.HASH_SHA1, "GET", null, "KALKAN");
	}

	/**
	 * @param caCertsMap
	 *            List of CA certs
	 * @param hashAlgOid
	 *            - OID of hash algorithm to get CertID
	 * @param httpMethod
	 *            - OCSP request method - GET or POST
	 * @param nonce
	 *            - nonce. null - no nonce is used
	 * @param provider
	 *            - Name of provider which implements hash algorithm
	 */
	public KNCAOCSPChecker(Map<X500Principal, X509Certificate> caCertsMap,
			String hashAlgOid, String httpMethod, byte[] nonce, String provider) {
		// A null map becomes an empty map. Every end-entity check then fails with
		// TARGET_CERT_ISSUER_NOT_FOUND.
		this.caCertsMap = caCertsMap == null ? Collections.<X500Principal, X509Certificate> emptyMap()
				: caCertsMap;
		// Not defaulted. Any value other than exactly "POST", including null, makes
		// sendOCSPRequest use GET.
		this.httpMethod = httpMethod;
		this.nonce = nonce;
		this.hashAlgOid = hashAlgOid == null ? CertificateID.HASH_SHA1
				: hashAlgOid;
		this.provider = provider == null ? "KALKAN" : provider;
	}

	@Override
	public void init(boolean forward) throws CertPathValidatorException {
		// Only reverse order, from trust anchor towards target, is accepted; forward
		// initialization is refused.
		if (forward) {
			throw new CertPathValidatorException(
					"Forward checking not supported");
		}
	}

	@Override
	public boolean isForwardCheckingSupported() {
		return false;
	}

	@Override
	public Set<String> getSupportedExtensions() {
		return Collections.emptySet();
	}

	@Override
	public void check(Certificate cert, Collection<String> unresolvedCritExts)
			throws CertPathValidatorException {
		// getBasicConstraints returns -1 for a non-CA certificate. Any value of 0 or more marks a
		// CA, so only end-entity certificates reach the OCSP query.
		X509Certificate targetCert = (X509Certificate) cert;
		/* CA certificates are not checked */
		if (targetCert.getBasicConstraints() >= 0)
			return;
		// When the system property is set, it overrides the responder URL from the certificate.
		String ocspUrlStr = System.getProperty(OCSP_RESPONDER_URL_PROP);
		try {
			// The issuer is found only by exact issuer-name lookup in the CA map.
			X509Certificate issuerCert = caCertsMap.get(targetCert
					.getIssuerX500Principal());

			if (issuerCert == null)
				throw new KalkanException(
						OCSPCode.TARGET_CERT_ISSUER_NOT_FOUND);
			// If the certificate has no AIA extension, getOCSPAccessLocation throws
			// AUTH_INFO_ACCESS_NOT_FOUND. OCSP_URL_NOT_DEFINED is raised only when AIA exists but
			// lists no OCSP location.
			if (ocspUrlStr == null)
				ocspUrlStr = getOCSPAccessLocation(targetCert);
			if (ocspUrlStr == null)
				throw new KalkanException(OCSPCode.OCSP_URL_NOT_DEFINED);
			OCSPReq ocspReq = generateOCSPRequest(targetCert.getSerialNumber(),
					issuerCert);

			byte[] ocspReqBytes = ocspReq.getEncoded();
			OCSPResp ocspResp = sendOCSPRequest(ocspUrlStr, ocspReqBytes);
			if (ocspResp.getStatus() != OCSPRespStatus.SUCCESSFUL)
				throw new KalkanException(OCSPCode.OCSP_RESP_NOT_SUCCESSFUL)
						.set("status", ocspResp.getStatus());

			// The cast expects the response body to be a basic OCSP response.
			BasicOCSPResp basicOCSPResp = (BasicOCSPResp) ocspResp
					.getResponseObject();
			this.basicOCSPResponse = basicOCSPResp;
			// The nonce is wrapped twice: the extension value is a DER OCTET STRING holding the
			// encoded nonce OCTET STRING, mirroring the two layers built in generateOCSPRequest.
			// Two reads unwrap it before the bytes are compared with the sent nonce.
			if (nonce != null) {
				byte[] respNonceExt = basicOCSPResp
						.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce
								.getId());
				ASN1InputStream asn1In = new ASN1InputStream(respNonceExt);
				DERObject derObj = asn1In.readObject();
				asn1In.close();
				byte[] extV = DEROctetString.getInstance(derObj).getOctets();
				asn1In = new ASN1InputStream(extV);
				derObj = asn1In.readObject();
				asn1In.close();

				if (!Arrays.equals(nonce, DEROctetString.getInstance(derObj)
						.getOctets()))
					throw new KalkanException(OCSPCode.NONCES_NOT_EQUAL);
			}
			if (basicOCSPResp.getCerts(provider).length == 0)
				throw new KalkanException(OCSPCode.OCSP_EMPTY_CERT_LIST);
			X509Certificate ocspCert = null;
			// The responder certificate is the first embedded certificate whose subject name,
			// turned into a RespID, equals the response's responder ID.
			for (int i = 0; i < basicOCSPResp.getCerts(provider).length; i++) {
				X509Certificate respCert = basicOCSPResp.getCerts(provider)[i];
				RespID responderID = new RespID(new ResponderID(new X509Name(
						respCert.getSubjectDN().getName())));

				if (responderID.equals(basicOCSPResp.getResponderId())) {
					ocspCert = respCert;
					break;
				}
			}
			if (ocspCert == null)
				throw new KalkanException(OCSPCode.OCSP_CERT_NOT_PRESENT);
			// The responder certificate is validated before its public key is used to verify the
			// response signature.
			checkOCSPCert(ocspCert, issuerCert);

			if (!basicOCSPResp.verify(ocspCert.getPublicKey(), provider))
				throw new KalkanException(OCSPCode.OCSP_RESP_NOT_VERIFIED);
			if (basicOCSPResp.getResponses().length == 0)
				throw new KalkanException(OCSPCode.OCSP_SINGLERESP_NOT_PRESENT);
			// Only the first SingleResp is examined. The request carries a single CertID, which is
			// compared with it below.
			SingleResp singleResp = basicOCSPResp.getResponses()[0];
			Date thisUpdate = singleResp.getThisUpdate();
			if (thisUpdate == null)
				throw new KalkanException(OCSPCode.THIS_UPDATE_NOT_SATISFIED);
			Date nowDate = new Date();
			// thisUpdate must be strictly in the past; a thisUpdate equal to the current time
			// fails.
			if (nowDate.compareTo(thisUpdate) <= 0)
				throw new KalkanException(OCSPCode.THIS_UPDATE_NOT_SATISFIED);

			Date nextUpdate = singleResp.getNextUpdate();
			// With nextUpdate present, the current time must be before it. Without it, the
			// response is valid only for allowedPeriod after thisUpdate. For example, thisUpdate
			// 12:00:00 with the default 300000 ms gives a limit of 12:05:00, and a check at
			// 12:05:00 or later fails.
			if (nextUpdate != null) {
				if (nowDate.compareTo(nextUpdate) >= 0)
					throw new KalkanException(
							OCSPCode.NEXT_UPDATE_NOT_SATISFIED);
			} else {
				Date allowedDate = new Date(thisUpdate.getTime() + allowedPeriod);
				if (nowDate.compareTo(allowedDate) >= 0)
					throw new KalkanException(
							OCSPCode.ALLOWED_PERIOD_NOT_SATISFIED);
			}

			// Ensures the answer concerns the certificate that was asked about: same hash
			// algorithm, issuer hashes and serial.
			if (!singleResp.getCertID().equals(
					ocspReq.getRequestList()[0].getCertID()))
				throw new KalkanException(OCSPCode.CERTID_NOT_EQUAL);
			// A null status, or any status other than revoked or unknown, counts as good, and
			// check returns normally.
			Object status = singleResp.getCertStatus();

			if (status != null) {
				if (status instanceof RevokedStatus) {
					RevokedStatus rev = (RevokedStatus) status;
					// A missing revocation reason is reported as 0. The revocation time and reason
					// are attached under the REV_TIME and REV_REASON keys.
					int reason = rev.hasRevocationReason() ? rev
							.getRevocationReason() : 0;
					throw new KalkanException(OCSPCode.STATUS_REVOKED).set(
							REV_TIME, rev.getRevocationTime()).set(REV_REASON,
							reason);
				} else if (status instanceof UnknownStatus) {
					throw new KalkanException(OCSPCode.STATUS_UNKNOWN);
				}
			}

		} catch (Exception ex) {
			// Every failure is wrapped in CertPathValidatorException so that the PKIX validator
			// sees one type, the cause kept inside. This covers KalkanException codes, I/O errors
			// and parse errors.
			throw new CertPathValidatorException(ex);
		}

	}

	/**
	 * The responder certificate must be issued by the target certificate's issuer (issuerCert),
	 * chain to a CA in caCertsMap, be valid for OCSP signing, and carry the OCSP no-check extension.
	 */
	private void checkOCSPCert(X509Certificate ocspCert, X509Certificate issuerCert)
			throws KalkanException {
		// The responder's issuer, looked up by name, must be the very certificate that issued the
		// target.
		X509Certificate trustedCert = caCertsMap.get(ocspCert
				.getIssuerX500Principal());
		if (trustedCert == null || !trustedCert.equals(issuerCert))
			throw new KalkanException(OCSPCode.OCSP_CERT_ISSUER_NOT_FOUND);
		for (int i = 0; i < caCertsMap.size()
				&& !trustedCert.getIssuerX500Principal().equals(
						trustedCert.getSubjectX500Principal()); i++) {
			X509Certificate topTrustedCert = caCertsMap.get(trustedCert
					.getIssuerX500Principal());
			if (topTrustedCert == null)
				break;
			trustedCert = topTrustedCert;
		}
		Set<TrustAnchor> trustedAnchors = new HashSet<TrustAnchor>();
		trustedAnchors.add(new TrustAnchor(trustedCert, null));
		// All CA certificates plus the responder certificate form the pool the path builder draws
		// from.
		List<Certificate> chainList = new ArrayList<>(caCertsMap.values());
		chainList.add(ocspCert);
		CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(
				chainList);
		try {
			CertStore certStore = CertStore.getInstance("Collection",
					certStoreParams, provider);

			X509CertSelector selector = new X509CertSelector();
			// The selector matches only the responder certificate and requires OCSPSigning in its
			// extended key usage.
			selector.setCertificate(ocspCert);
			Set<String> extKeyUsageSet = new HashSet<String>();
			extKeyUsageSet.add(KeyPurposeId.id_kp_OCSPSigning.getId());
			selector.setExtendedKeyUsage(extKeyUsageSet);
			CertPathBuilder certPathBuilder = CertPathBuilder.getInstance(
					"PKIX", provider);
			PKIXBuilderParameters builderParams = new PKIXBuilderParameters(
					trustedAnchors, selector);
			builderParams.setSigProvider(provider);
			builderParams.addCertStore(certStore);
			// The responder path is built without revocation checks; the responder certificate
			// must then carry id-pkix-ocsp-nocheck, checked below.
			builderParams.setRevocationEnabled(false);
			certPathBuilder.build(builderParams);
		} catch (Exception ex) {
			// Any build failure becomes OCSP_CERT_NOT_VALIDATED. A successful build's result is
			// not used.
			throw new KalkanException(ex, OCSPCode.OCSP_CERT_NOT_VALIDATED);
		}
		if (ocspCert
				.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck
						.getId()) == null)
			throw new KalkanException(OCSPCode.NOCHECK_EXT_NOT_FOUND);
	}

	/**
	 * @param ocspUrlStr
	 *            - URL of OCSP responder
	 * @param ocspReqBytes
	 *            array of OCSP request bytes
	 * @return OCSPResp OCSP Response
	 * @throws IOException
	 * @throws OCSPException
	 */
	private OCSPResp sendOCSPRequest(String ocspUrlStr, byte[] ocspReqBytes)
			throws IOException, OCSPException {
		HttpURLConnection con = null;
		InputStream in = null;
		OutputStream os = null;
		OCSPResp ocspResp = null;
		try {
			// POST sends the DER request as the body with the ocsp-request content type, under
			// 5000 ms connect and read timeouts.
			if ("POST".equals(httpMethod)) {
				URL ocspUrl = new URL(ocspUrlStr);
				con = (HttpURLConnection) ocspUrl.openConnection();
				con.setConnectTimeout(TIMEOUT);
				con.setReadTimeout(TIMEOUT);
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/ocsp-request");
				os = con.getOutputStream();
				os.write(ocspReqBytes);

			} else {
				// GET appends the Base64 request, URL-encoded, as a final path segment. A slash is
				// added only if the base lacks one, so bases ending in "ocsp" or "ocsp/" both
				// yield "ocsp/" followed by the encoded request.
				if (ocspUrlStr.endsWith("/")) {
					URL ocspUrl = new URL(ocspUrlStr
							+ URLEncoder.encode(Base64
									.encodeStr(ocspReqBytes), "UTF-8"));
					con = (HttpURLConnection) ocspUrl.openConnection();
				} else {
					URL ocspUrl = new URL(ocspUrlStr
							+ "/"
							+ URLEncoder.encode(Base64
									.encodeStr(ocspReqBytes), "UTF-8"));
					con = (HttpURLConnection) ocspUrl.openConnection();
				}
			}
			// The body is parsed only after a 200 status and a content type exactly equal to
			// application/ocsp-response. A content type with parameters appended fails this
			// equality.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new OCSPException("HTTP error code: "
						+ con.getResponseCode());
			if (!"application/ocsp-response".equals(con.getContentType()))
				throw new OCSPException("Wrong content-type: "
						+ con.getContentType());
			in = con.getInputStream();
			ocspResp = new OCSPResp(in);
		} finally {
			// Streams are closed and the connection disconnected in every case. Close errors are
			// only printed, so they do not replace an exception already in flight.
			if (in != null)
				try {
					in.close();
				} catch (IOException ex) {
					System.err.println("[KNCACertPathChecker] Error closing instream: " +ex.getMessage());
				}
			if (os != null)
				try {
					os.close();
				} catch (IOException ex) {
					System.err.println("[KNCACertPathChecker] Error closing outstream: " + ex.getMessage());
				}
			if (con != null)
				con.disconnect();
		}
		return ocspResp;
	}

	/**
	 * @param certificate
	 *            end-user certificate
	 * @return URL OCSP URI defined inside certificate
	 * @throws IOException
	 * @throws KalkanException
	 */
	private String getOCSPAccessLocation(X509Certificate certificate)
			throws IOException, KalkanException {
		String ret = null;
		byte[] authInfoAccessExt = certificate
				.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
		if (authInfoAccessExt == null)
			throw new KalkanException(OCSPCode.AUTH_INFO_ACCESS_NOT_FOUND);
		// getExtensionValue returns the extension wrapped in a DER OCTET STRING. That wrapper is
		// unwrapped first, and its contents are parsed as the AuthorityInformationAccess sequence.
		ASN1InputStream asn1In = new ASN1InputStream(authInfoAccessExt);
		DEROctetString octetString = (DEROctetString) asn1In.readObject();
		asn1In.close();
		ASN1InputStream seqIn = new ASN1InputStream(octetString.getOctets());
		DERObject derObj = seqIn.readObject();
		seqIn.close();
		AuthorityInformationAccess authInfoAccess = AuthorityInformationAccess
				.getInstance(derObj);
		AccessDescription[] accessDescriptions = authInfoAccess
				.getAccessDescriptions();
		// Each OCSP access description overwrites ret, so the last one listed wins. ret stays null
		// when none uses the OCSP method.
		for (int i = 0; i < accessDescriptions.length; i++) {
			if (accessDescriptions[i].getAccessMethod().equals(
					X509ObjectIdentifiers.ocspAccessMethod))
				ret = accessDescriptions[i].getAccessLocation().getName()
						.toString();
		}
		return ret;
	}

	/**
	 * @param serialNumber
	 *            serial number of target certificate
	 * @param issuerCert
	 *            issuer certificate of target certificate
	 * @return generated OCSP request
	 * @throws OCSPException
	 */
	private OCSPReq generateOCSPRequest(BigInteger serialNumber,
			X509Certificate issuerCert) throws OCSPException {
		OCSPReqGenerator gen = new OCSPReqGenerator();
		// CertificateID hashes the issuer's name and key with hashAlgOid through the provider and
		// pairs them with the target's serial number.
		CertificateID certId = new CertificateID(hashAlgOid, issuerCert,
				serialNumber, provider);
		gen.addRequest(certId);
		if (nonce != null) {
			Hashtable exts = new Hashtable();
			// The nonce is sent as a non-critical extension, wrapped in two OCTET STRING layers
			// that check unwraps when reading the reply.
			X509Extension nonceExt = new X509Extension(false,
					new DEROctetString(new DEROctetString(nonce)));
			exts.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonceExt);
			gen.setRequestExtensions(new X509Extensions(exts));
		}

		return gen.generate();
	}

	/**
	 * Returns the basic response from the latest check that got past parsing, or null if none has.
	 */
	public BasicOCSPResp getBasicOCSPResponse() {
		return basicOCSPResponse;
	}

}
