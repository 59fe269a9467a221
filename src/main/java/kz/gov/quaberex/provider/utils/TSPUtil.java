/*
 * Obtains and checks a time-stamp token for a byte array from a time-stamping authority. The main
 * getTimeStampResponse hashes the data, builds a time-stamp request with a random nonce, and sends
 * it by HTTP POST as a raw body or by GET with the request in the URL path. It rejects non-200 or
 * wrongly typed replies, parses the reply and validates it against the request. It then calls
 * validateTimeStampToken, which uses getTSPCertificate to find the authority's certificate inside
 * the token before checking the digest and signature.
 */
package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kz.gov.quaberex.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSException;
import kz.gov.quaberex.kalkan.tsp.TSPException;
import kz.gov.quaberex.kalkan.tsp.TimeStampRequest;
import kz.gov.quaberex.kalkan.tsp.TimeStampRequestGenerator;
import kz.gov.quaberex.kalkan.tsp.TimeStampResponse;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;
import kz.gov.quaberex.kalkan.tsp.TimeStampTokenInfo;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.TSAProfile;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;

public class TSPUtil {

    /** @deprecated */
    @Deprecated
    public static final String TSA_URL_PROP = "knca.tsaURL";

    /** @deprecated */
    @Deprecated
    public static final String TSA_URL = "http://tsp.quaberex.gov.kz/";

    /**
     * One generator shared by every call, used only to draw a request nonce.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Copies the hash algorithm, request method and policy into a new TSAProfile and delegates;
     * the profile's URL stays at whatever a new TSAProfile holds.
     */
    public static TimeStampResponse getTimeStampResponse(
        byte[] data, 
        KalkanHashAlgorithm hashAlg,
        TSAPolicy policy,
        KNCAServiceRequestMethod method,
        Provider provider
    ) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, TSPException,
             CMSException, CertStoreException, CertificateExpiredException, CertificateNotYetValidException,
             ProviderUtilException
    {
        TSAProfile tsaProfile = new TSAProfile();

        tsaProfile.setHashAlgorithm(hashAlg);
        tsaProfile.setRequestMethod(method);
        tsaProfile.setTsaPolicy(policy);

        return getTimeStampResponse(data, tsaProfile, provider);
    }

    public static TimeStampResponse getTimeStampResponse(
        byte[] data, 
        TSAProfile tsaProfile,
        Provider provider
    ) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, TSPException,
             CMSException, CertStoreException, CertificateExpiredException, CertificateNotYetValidException,
             ProviderUtilException
    {
        String hashAlgId = tsaProfile.getHashAlgorithm().getId();

        // The same algorithm id names both the digest and the imprint algorithm in the request, so
        // they always match.
        MessageDigest md = MessageDigest.getInstance(hashAlgId, provider.getName());
        md.update(data);
        byte[] hash = md.digest();

        TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
        // Asks the authority to embed its certificate in the token; getTSPCertificate searches
        // only the token's own store and fails without it.
        reqGen.setCertReq(true);
        reqGen.setReqPolicy(tsaProfile.getTsaPolicy().getId());
        BigInteger nonce = BigInteger.valueOf(random.nextLong());
        TimeStampRequest request = reqGen.generate(hashAlgId, hash, nonce);
        byte[] reqData = request.getEncoded();
        // Built on every call but read only on the GET path; URL-encoding escapes the '+', '/' and
        // '=' that Base64 can emit.
        String b64 = URLEncoder.encode(Base64.encodeStr(reqData), "UTF-8");
        HttpURLConnection con;

        String tsaUrl = tsaProfile.getTsaURL();

        // Any method other than POST falls through to GET.
        if (tsaProfile.getRequestMethod().equals(KNCAServiceRequestMethod.POST)) {
            con = (HttpURLConnection) new URL(tsaUrl).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/timestamp-query");
            
            // The body stream is closed before the response code is read below.
            try (OutputStream reqStream = con.getOutputStream()) {
                reqStream.write(reqData);
            }
        } else {
            // GET
            if (tsaUrl.endsWith("/")) {
                URL newurl = new URL(tsaUrl + b64);
                con = (HttpURLConnection) newurl.openConnection();
            } else {
                URL newurl = new URL(tsaUrl + "/" + b64);
                con = (HttpURLConnection) newurl.openConnection();
            }
        }

        // Reading the response code is what sends the request and waits for the reply.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new TSPException("HTTP error code: " + con.getResponseCode());
        }

        // Exact string match: a null type or one carrying parameters after a semicolon is
        // rejected.
        if (!"application/timestamp-reply".equals(con.getContentType())) {
            throw new TSPException("Wrong content-type: " + con.getContentType());
        }

        TimeStampResponse response;

        try (InputStream respStream = con.getInputStream()) {
            response = new TimeStampResponse(respStream);
        }

        // Checks the reply against the request that was sent, before the token itself is examined.
        response.validate(request);

        TimeStampToken token = response.getTimeStampToken(); 
        // Passes the original data, not the hash, because the digest is recomputed with the
        // token's own algorithm.
        validateTimeStampToken(token, data, provider);

        return response;
    }

    /**
     * Narrows the token's signer identifier to certificates that also carry the time-stamping
     * extended key usage, then returns the first match from the token's embedded store; an empty
     * match throws TSPException.
     */
    public static X509Certificate getTSPCertificate(
        TimeStampToken token,
        Provider provider
    ) throws NoSuchAlgorithmException, CertStoreException, NoSuchProviderException, CMSException, TSPException, IOException {
        X509CertSelector signerConstraints = token.getSID();

        Set<String> extKeyUsageSet = new HashSet<String>();
        // this is time stamping key usage
        extKeyUsageSet.add(KeyPurposeId.id_kp_timeStamping.getId());
        signerConstraints.setExtendedKeyUsage(extKeyUsageSet);

        CertStore certs = token.getCertificatesAndCRLs("Collection", provider.getName());
        Collection<?> certCollection = certs.getCertificates(signerConstraints);

        Iterator<?> certIt = certCollection.iterator();
        if (certIt.hasNext()) {
            return (X509Certificate) certIt.next();
        }

        throw new TSPException("TSA-certificate not found");
    }

    /**
     * Runs in three steps: find the signer certificate, compare a fresh digest of the data with
     * the token's message imprint, then verify the token against that certificate. A mismatching
     * digest stops the check before any signature work.
     */
    public static void validateTimeStampToken(
        TimeStampToken token,
        byte[] data,
        Provider provider
    )  throws NoSuchProviderException, TSPException, CertificateExpiredException, 
            CertificateNotYetValidException, NoSuchAlgorithmException, CMSException, 
            CertStoreException, ProviderUtilException, IOException {

        X509Certificate cert = getTSPCertificate(token, provider);

        TimeStampTokenInfo tstInfo = token.getTimeStampInfo();

        // recompute the message imprint over the data and compare with the token's
        byte[] digest = MessageDigest.getInstance(
            tstInfo.getMessageImprintAlgOID(),
            provider
        ).digest(data);

        // A mismatch means the token covers different data, for example a token issued for another
        // document.
        if (!Arrays.equals(digest, tstInfo.getMessageImprintDigest())) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.DIFF_HASH);
        }

        // Signature and certificate validity are checked last, which is where the expired or
        // not-yet-valid exceptions come from.
        token.validate(cert, provider.getName());
    }
}
