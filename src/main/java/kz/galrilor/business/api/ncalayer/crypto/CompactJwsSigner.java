/*
 * Produces a compact JWS for one item. It validates the inputs under the rules for an initial
 * signature and builds the x5c list and header with the JwsJsonSigner helpers, passing content
 * type, span id and content to the header. It then signs the JWS signing input with the private
 * key and joins header, payload and signature as three base64url parts separated by dots. The
 * joined string goes through encryptToJweIfRequired with the context's RSA public key before being
 * wrapped as a compact SigningResult.
 */
package kz.galrilor.business.api.ncalayer.crypto;

import java.util.List;

import kz.galrilor.business.api.ncalayer.exception.SigningException;
import kz.galrilor.business.api.ncalayer.model.JwsSignerContext;
import kz.galrilor.business.api.ncalayer.model.SignatureOperation;
import kz.galrilor.business.api.ncalayer.model.SigningResult;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.JWSHeader;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.JWSObject;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.Payload;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.util.Base64;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.util.Base64URL;

/**
 * Signs content as a JWS Compact Serialization (RFC 7515, 7.1) with the header and GOST signature
 * of JwsJsonSigner; the signature operation is not used, every call starts a new JWS.
 */
public class CompactJwsSigner extends JwsJsonSigner {

    @Override
    public SigningResult sign(JwsSignerContext jwsSignerContext) throws SigningException {
        // INITIAL is passed whatever the context's operation is, so a compact signature is always
        // validated as a fresh JWS.
        validateInputs(
                jwsSignerContext.getPrivateKey(), jwsSignerContext.getCertificateChain(),
                jwsSignerContext.getContent(), jwsSignerContext.getContentType(), SignatureOperation.INITIAL);

        List<Base64> x5cList = prepareX5cList(jwsSignerContext.getCertificateChain());
        JWSHeader header = createJwsHeader(x5cList, jwsSignerContext.getContentType(),
                jwsSignerContext.getSpanId(), jwsSignerContext.getContent());
        Payload payload = new Payload(jwsSignerContext.getContent());
        // The signing input is base64url(header) "." base64url(payload), so the signature covers
        // exactly the first two parts of the string built below.
        byte[] signatureBytes = performJcaSignature(
                jwsSignerContext.getPrivateKey(), new JWSObject(header, payload).getSigningInput());

        // The test splits this on "." and base64url-decodes part 1 back to the original content,
        // e.g. {"amount":100,"to":"KZ01"}.
        String compactJws = header.toBase64URL() + "." + payload.toBase64URL() + "."
                + Base64URL.encode(signatureBytes);
        return SigningResult.compact(
                encryptToJweIfRequired(compactJws, jwsSignerContext.getEncryptRsaPublicKey()));
    }
}
