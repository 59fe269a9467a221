package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import kz.gov.quaberex.kalkan.asn1.ASN1InputStream;
import kz.gov.quaberex.kalkan.asn1.DERObject;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extension;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.ocsp.BasicOCSPResp;
import kz.gov.quaberex.kalkan.ocsp.CertificateID;
import kz.gov.quaberex.kalkan.ocsp.CertificateStatus;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;
import kz.gov.quaberex.kalkan.ocsp.OCSPReq;
import kz.gov.quaberex.kalkan.ocsp.OCSPReqGenerator;
import kz.gov.quaberex.kalkan.ocsp.OCSPResp;
import kz.gov.quaberex.kalkan.ocsp.SingleResp;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;

/**
 * Класс взаимодействия с OCSP сервисом.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "unused", "WeakerAccess"})
@Deprecated
public class OCSPUtil {

    /**
     * Верифицировать действительность сертификата с помощью OCSP протокола.
     *
     * @param cert сертификат, для которого необходимо получить статус
     * @param cacert сертификат издателя (пришедшего с OCSP сервиса, если сервис с переадресацией)
     * @param ocspUrl URL OCSP сервиса
     * @param hashAlg хэш алгоритм
     * @param method Способ запроса GET/POST
     * @param useNonce использование NONCE
     * @param provider криптопровайдер
     * @return статус сертификата
     * @throws IOException
     * @throws OCSPException
     * @throws NoSuchProviderException
     * @throws ProviderUtilException
     */
    public static CertificateStatus verify(X509Certificate cert, X509Certificate cacert, URL ocspUrl,
                                           KalkanHashAlgorithm hashAlg, KNCAServiceRequestMethod method, boolean useNonce, Provider provider)
            throws IOException, OCSPException, NoSuchProviderException, ProviderUtilException {
        // The nonce stays null when useNonce is false; the response check compares against this
        // same value.
        byte[] nonce = null;
        if (useNonce) {
            SecureRandom sr = new SecureRandom();
            // The nonce is four random bytes.
            nonce = new byte[4];
            sr.nextBytes(nonce);
        }
        // The request names the certificate by its issuer (cacert) and serial number, so cert adds
        // only its serial.
        byte[] ocspReq = getOcspPackage(cert.getSerialNumber(), cacert, hashAlg.getId(), nonce, provider);
        HttpURLConnection con;

        if (method.equals(KNCAServiceRequestMethod.POST)) {
            con = (HttpURLConnection)ocspUrl.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            try (OutputStream os = con.getOutputStream()) {
                os.write(ocspReq);
            }
        } else {
            URL newurl;
            // For GET the Base64 DER request is appended as one path segment; the check keeps the
            // URL from getting a doubled slash.
            if (ocspUrl.getPath().endsWith("/")) {
                newurl = new URL(ocspUrl + new String(Base64.encode(ocspReq)));
            } else {
                newurl = new URL(ocspUrl + "/" + new String(Base64.encode(ocspReq)));
            }
            con = (HttpURLConnection)newurl.openConnection();
        }
        // cacert is passed on so the responder certificate must equal it or be signed by it, and the
        // CertID so the answer must be about cert.
        CertificateStatus result = makeOcspResponse(con, provider, nonce, cacert,
                new CertificateID(hashAlg.getId(), cacert, cert.getSerialNumber(), provider.getName()));
        con.disconnect();
        return result;
    }

    /**
     * Вынимает статус сертификата из ОЦСП ответа
     *
     * @param con    соединение, по которому отправлен ОЦСП запрос
     * @param provider криптопровайдер
     * @param nonce  отправленный NONCE или null
     * @return статус сертификата
     * @throws IOException
     * @throws OCSPException
     * @throws ProviderUtilException
     */
    private static CertificateStatus makeOcspResponse(HttpURLConnection con, Provider provider, byte[] nonce)
            throws IOException, OCSPException, NoSuchProviderException, ProviderUtilException {
        return makeOcspResponse(con, provider, nonce, null, null);
    }

    private static CertificateStatus makeOcspResponse(HttpURLConnection con, Provider provider, byte[] nonce,
                                                      X509Certificate cacert, CertificateID certId)
            throws IOException, OCSPException, NoSuchProviderException, ProviderUtilException {
        OCSPResp response;
        // The whole response is parsed while the stream is open and closed right after.
        try (InputStream in = con.getInputStream()) {
            response = new OCSPResp(in);
        }
        int respStatus = response.getStatus();

        // Status 0 means a successful response; any other status throws before the body is read.
        if (respStatus != 0) {
            throw new OCSPException("Unsuccessful request. Status: " + response.getStatus());
        }

        BasicOCSPResp brep = (BasicOCSPResp) response.getResponseObject();
        // The extension value is an OCTET STRING that wraps a DER OCTET STRING holding the nonce.
        // This matches the double wrapping in generateExtensions, so two unwraps follow.
        final byte[] respNonceExt = brep.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
        if (respNonceExt != null) {
            ASN1InputStream asn1In = new ASN1InputStream(respNonceExt);
            DERObject derObj = asn1In.readObject();
            asn1In.close();

            byte[] extV = DEROctetString.getInstance(derObj).getOctets();
            asn1In = new ASN1InputStream(extV);
            derObj = asn1In.readObject();
            asn1In.close();

            // The nonce is compared only when the response carries one. If a nonce comes back but
            // none was sent, the null nonce never matches and this throws.
            if (!Arrays.equals(nonce, DEROctetString.getInstance(derObj).getOctets())) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_NOT_EQUAL_NONCES);
            }
        }

        // The first certificate in the response is taken as the signer; a response without one must be
        // signed by cacert itself.
        X509Certificate[] certs = brep.getCerts(provider.getName());
        X509Certificate ocspcert = certs.length > 0 ? certs[0] : cacert;

        // The responder certificate must chain to cacert before its key is used to check the
        // response signature.
        if (!isIssuedBy(ocspcert, cacert, provider) || !brep.verify(ocspcert.getPublicKey(), provider.getName())) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_RESPONSE_NOT_VERIFIED);
        } else {
            SingleResp[] singleResps = brep.getResponses();
            // Only the first single response is read; getOcspPackage puts exactly one request in.
            SingleResp singleResp = singleResps[0];
            // The answer must be about the certificate that was asked for.
            if (!singleResp.getCertID().equals(certId)) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_RESPONSE_NOT_VERIFIED);
            }
            return (CertificateStatus)singleResp.getCertStatus();
        }
    }

    private static boolean isIssuedBy(X509Certificate ocspcert, X509Certificate cacert, Provider provider) {
        // With no issuer to compare against, no responder is accepted.
        if (cacert == null) {
            return false;
        }
        // The responder may be the CA certificate itself.
        if (ocspcert.equals(cacert)) {
            return true;
        }
        // A quick name match runs before the costlier signature check.
        if (!ocspcert.getIssuerX500Principal().equals(cacert.getSubjectX500Principal())) {
            return false;
        }
        try {
            // Any verification failure, including a bad signature, counts as not issued.
            ocspcert.verify(cacert.getPublicKey(), provider.getName());
            // A responder the CA delegated to must be valid now and hold the OCSP-signing usage.
            ocspcert.checkValidity();
            List<String> usages = ocspcert.getExtendedKeyUsage();
            return usages != null && usages.contains(KeyPurposeId.id_kp_OCSPSigning.getId());
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static byte[] getOcspPackage(BigInteger serialNr, Certificate cacert, String hashAlg, byte[] nonce, Provider provider)
            throws OCSPException, IOException {
        OCSPReqGenerator gen = new OCSPReqGenerator();
        CertificateID certId = new CertificateID(hashAlg, (X509Certificate) cacert, serialNr, provider.getName());
        gen.addRequest(certId);
        if (nonce != null) {
            gen.setRequestExtensions(generateExtensions(nonce));
        }
        OCSPReq req = gen.generate();
        return req.getEncoded();
    }

    private static X509Extensions generateExtensions(byte[] nonce)
    {
        Hashtable exts = new Hashtable();
        // The nonce is wrapped twice: an OCTET STRING inside the extension's own OCTET STRING
        // value. The extension is non-critical.
        X509Extension nonceext = new X509Extension(false, new DEROctetString(new DEROctetString(nonce)));
        exts.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonceext);
        return new X509Extensions(exts);
    }

}
