/*
 * Requests time stamps from a test time-stamping authority through TSPUtil and checks the tokens
 * it returns. It checks the signer certificate, the policy, the hash algorithm, and whether the
 * stamp matches the stamped data. The authority signs with pki.userKey under a certificate whose
 * extended key usage is time stamping, marked critical. It is started once for the class and
 * stopped before the CA is closed.
 */
package kz.gov.quaberex.provider.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.TestCa;
import kz.gov.quaberex.kalkan.tsp.TSPException;
import kz.gov.quaberex.kalkan.tsp.TimeStampResponse;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.TSAProfile;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;
import kz.gov.quaberex.stub.TsaStub;

class TSPUtilTest {

    private static final byte[] DATA = "data to stamp".getBytes(StandardCharsets.UTF_8);
    private static TestCa pki;
    private static X509Certificate tsaCert;
    private static TsaStub tsa;

    @BeforeAll
    static void start() throws Exception {
        pki = new TestCa();
        // RFC 3161 requires a time-stamping certificate to carry time stamping as its only
        // extended key usage, marked critical.
        tsaCert = pki.user("CN=Test TSA").extKeyUsage(true, KeyPurposeId.id_kp_timeStamping).build();
        // The responder writes this policy OID into every token it issues.
        tsa = new TsaStub(pki.userKey.getPrivate(), tsaCert, TSAPolicy.TSA_RSA.getId());
        tsa.start();
    }

    @AfterAll
    static void stop() {
        tsa.stop();
        pki.close();
    }

    @Test
    void stampsByPostWithSha256AndValidatesTheToken() throws Exception {
        // Only the URL and the method are set; everything else comes from the profile's defaults.
        TSAProfile profile = new TSAProfile();
        profile.setTsaURL(tsa.getUrl());
        profile.setRequestMethod(KNCAServiceRequestMethod.POST);
        TimeStampToken token = TSPUtil.getTimeStampResponse(DATA, profile, TestCa.KALKAN).getTimeStampToken();

        assertEquals(tsaCert, TSPUtil.getTSPCertificate(token, TestCa.KALKAN));
        assertEquals(TSAPolicy.TSA_RSA.getId(), token.getTimeStampInfo().getPolicy());
        // Passes for the stamped data. Other bytes give a different imprint, reported as
        // DIFF_HASH.
        TSPUtil.validateTimeStampToken(token, DATA, TestCa.KALKAN);
        ProviderUtilException e = assertThrows(ProviderUtilException.class,
                () -> TSPUtil.validateTimeStampToken(token, "other".getBytes(StandardCharsets.UTF_8), TestCa.KALKAN));
        assertEquals(ProviderUtilExceptionCode.DIFF_HASH, e.getCode());
    }

    @Test
    void stampsByGetWithGostFromTheDefaultTsaHost() throws Exception {
        // This overload takes no URL; viaProxy runs it so that the request reaches tsa.
        TimeStampResponse response = TestCa.viaProxy(tsa, () -> TSPUtil.getTimeStampResponse(DATA,
                KalkanHashAlgorithm.HASH_GOST34311, TSAPolicy.TSA_GOST, KNCAServiceRequestMethod.GET, TestCa.KALKAN));
        TimeStampToken token = response.getTimeStampToken();

        // The token records the GOST hash as the algorithm of the message imprint.
        assertEquals(KalkanHashAlgorithm.HASH_GOST34311.getId(), token.getTimeStampInfo().getMessageImprintAlgOID());
        assertEquals(TSAPolicy.TSA_GOST.getId(), token.getTimeStampInfo().getPolicy());
        TSPUtil.validateTimeStampToken(token, DATA, TestCa.KALKAN);
    }

    @Test
    void rejectsAnAnswerThatIsNoTimeStampReply() {
        TSAProfile profile = new TSAProfile();
        // Points the profile at the OCSP endpoint, whose reply is not a time-stamp response, so
        // TSPUtil refuses it by its content type.
        profile.setTsaURL(pki.ocspUrl);
        TSPException e = assertThrows(TSPException.class, () -> TSPUtil.getTimeStampResponse(DATA, profile, TestCa.KALKAN));
        // The message is passed as the failure text, so a mismatch shows what was actually thrown.
        assertTrue(e.getMessage().startsWith("Wrong content-type"), e.getMessage());
    }
}
