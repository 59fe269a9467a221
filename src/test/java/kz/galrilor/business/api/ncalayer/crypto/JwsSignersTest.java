/*
 * Signs a fixed JSON payload with a GOST key pair and its certificate through the compact and the
 * JSON JWS signers, then decodes and verifies the output with JwsTestSupport. The context helper
 * builds every signer input and varies only the content, span id, signature operation and
 * certificate chain, so each test shows how one of those inputs shapes the header, the payload or
 * the refusal.
 */
package kz.galrilor.business.api.ncalayer.crypto;

import static kz.galrilor.business.api.ncalayer.crypto.JwsTestSupport.fromB64url;
import static kz.galrilor.business.api.ncalayer.crypto.JwsTestSupport.verifiedJwsJson;
import static kz.galrilor.business.api.ncalayer.crypto.JwsTestSupport.verifies;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import kz.galrilor.business.api.ncalayer.exception.SigningException;
import kz.galrilor.business.api.ncalayer.model.JwsSignerContext;
import kz.galrilor.business.api.ncalayer.model.SignatureOperation;
import kz.galrilor.business.api.ncalayer.model.SigningResult;
import kz.galrilor.business.api.ncalayer.model.SigningType;
import kz.galrilor.business.api.ncalayer.utils.HashUtils;
import kz.gov.quaberex.TestPki;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JwsSignersTest {
    private static final KeyPair KEYS = TestPki.gost();
    private static final X509Certificate CERT =
            TestPki.cert("CN=Test Signer,SERIALNUMBER=IIN123456789012", KEYS.getPublic()).build(KEYS.getPrivate());
    private static final String CONTENT = "{\"amount\":100,\"to\":\"KZ01\"}";

    /**
     * Content type is fixed to application/json and no RSA key for encryption is given; the
     * compact signer tests pass a null operation.
     */
    private static JwsSignerContext context(String content, String spanId, SignatureOperation operation,
                                            List<X509Certificate> chain) {
        return JwsSignerContext.builder().privateKey(KEYS.getPrivate()).certificateChain(chain).content(content)
                .contentType("application/json").spanId(spanId).signatureOperation(operation)
                .encryptRsaPublicKey(Optional.empty()).build();
    }

    @Test
    void compactSignerSignsHeaderDotPayloadWithTheSharedHeader() throws Exception {
        SigningResult result = new CompactJwsSigner().sign(context(CONTENT, "span-1", null, List.of(CERT)));

        assertEquals(SigningType.COMPACT, result.getType());
        // The -1 limit keeps trailing empty strings, so an empty signature part still counts as a
        // third part instead of vanishing.
        String[] parts = result.getSignature().split("\\.", -1);
        assertEquals(3, parts.length);
        assertEquals(CONTENT, fromB64url(parts[1]));
        assertTrue(verifies(parts[0], parts[1], parts[2]));
        JSONObject header = new JSONObject(fromB64url(parts[0]));
        assertEquals("ECGOST3410-2015-512", header.getString("alg"));
        assertEquals("JOSE", header.getString("typ"));
        assertEquals("application/json", header.getString("cty"));
        assertEquals("span-1", header.getString("spanid"));
        // Only the one certificate of the given chain is expected in x5c.
        assertEquals(1, header.getJSONArray("x5c").length());

        // An empty span id makes the signer derive one: the test expects the SHA-256 hash of the
        // content followed by the header's own ts value.
        String[] generated = new CompactJwsSigner().sign(context(CONTENT, "", null, List.of(CERT))).getSignature().split("\\.");
        JSONObject generatedHeader = new JSONObject(fromB64url(generated[0]));
        assertEquals(HashUtils.generateSha256Hash(CONTENT + generatedHeader.getString("ts")),
                generatedHeader.getString("spanid"));
    }

    @Test
    void tsHeaderHoldsTheEpochMillisWhateverTheDefaultTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is moved away from UTC to show that ts is not shifted by a zone offset;
        // the finally block restores it so later tests in the JVM see the old zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Almaty"));
        try {
            String[] parts = new CompactJwsSigner().sign(context(CONTENT, "s", null, List.of(CERT))).getSignature().split("\\.");
            long ts = Long.parseLong(new JSONObject(fromB64url(parts[0])).getString("ts"));
            // ts is read as a string from the header; a one-minute window allows for time spent
            // signing while still catching an offset of whole hours.
            assertTrue(Math.abs(ts - System.currentTimeMillis()) < 60_000, () -> "ts " + ts);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void subsequentSigningAddsASignatureOverTheSamePayload() throws Exception {
        JwsJsonSigner signer = new JwsJsonSigner();
        SigningResult initial = signer.sign(context(CONTENT, "s", SignatureOperation.INITIAL, List.of(CERT)));
        assertEquals(SigningType.JSON, initial.getType());
        JSONObject first = verifiedJwsJson(initial.getSignature());
        assertEquals(CONTENT, fromB64url(first.getString("payload")));

        // For SUBSEQUENT the content is the whole base64url JWS JSON from the first call, not the
        // bare payload, and the result must keep that payload and carry both signatures, each of
        // them verified.
        String second = signer.sign(context(initial.getSignature(), "s", SignatureOperation.SUBSEQUENT, List.of(CERT)))
                .getSignature();
        JSONObject both = verifiedJwsJson(second);
        assertEquals(first.getString("payload"), both.getString("payload"));
        assertEquals(2, both.getJSONArray("signatures").length());
    }

    @Test
    void emptyChainAndMissingPayloadAreRefused() {
        // Both signers refuse an empty certificate chain with the same exception type.
        for (JwsSigner signer : List.of(new CompactJwsSigner(), new JwsJsonSigner())) {
            assertThrows(SigningException.CertificateChainIsEmptyException.class,
                    () -> signer.sign(context(CONTENT, "s", SignatureOperation.INITIAL, List.of())));
        }
        // A JWS JSON with a signatures array but no payload field, encoded the way subsequent
        // content arrives, must fail with a message naming the payload.
        String noPayload = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"signatures\":[]}".getBytes());
        SigningException e = assertThrows(SigningException.class, () -> new JwsJsonSigner()
                .sign(context(noPayload, "s", SignatureOperation.SUBSEQUENT, List.of(CERT))));
        assertTrue(e.getMessage().contains("payload"));
    }
}
