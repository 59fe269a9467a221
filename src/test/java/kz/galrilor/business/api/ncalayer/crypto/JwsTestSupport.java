/*
 * Decodes base64url JWS parts and verifies GOST signatures with the BouncyCastle provider from
 * TestPki, taking the public key from the certificate in each protected header. verifiedJwsJson
 * runs every signature of a JWS JSON through verifies against the shared payload, so a test gets
 * the decoded JSON back only when all of them hold.
 */
package kz.galrilor.business.api.ncalayer.crypto;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import kz.gov.quaberex.TestPki;

import org.json.JSONObject;

/**
 * Reads and checks JWS parts with served BouncyCastle.
 */
public final class JwsTestSupport {

    private JwsTestSupport() {
    }

    public static String fromB64url(String text) {
        return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /** Verifies a JWS signature over protected.payload with the first x5c certificate. */
    public static boolean verifies(String protectedB64, String payloadB64, String signatureB64) throws Exception {
        JSONObject header = new JSONObject(fromB64url(protectedB64));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", TestPki.BC).generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(header.getJSONArray("x5c").getString(0))));
        Signature verifier = Signature.getInstance("ECGOST3410-2012-512", TestPki.BC);
        verifier.initVerify(cert.getPublicKey());
        // The signing input is the two base64url texts joined by a dot, taken as ASCII bytes as
        // JWS defines it, not the decoded payload.
        verifier.update((protectedB64 + "." + payloadB64).getBytes(StandardCharsets.US_ASCII));
        return verifier.verify(Base64.getUrlDecoder().decode(signatureB64));
    }

    /** Checks every signature of a base64url-encoded JWS JSON; returns the decoded JWS JSON. */
    public static JSONObject verifiedJwsJson(String jws) throws Exception {
        JSONObject json = new JSONObject(fromB64url(jws));
        for (Object entry : json.getJSONArray("signatures")) {
            JSONObject signature = (JSONObject) entry;
            // Each signature is checked against the one top-level payload; an empty signatures
            // array returns the JSON without any check.
            if (!verifies(signature.getString("protected"), json.getString("payload"), signature.getString("signature"))) {
                throw new AssertionError("signature does not verify: " + signature);
            }
        }
        return json;
    }
}
