package kz.galrilor.business.api.ncalayer.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kz.galrilor.business.api.ncalayer.exception.SigningException;
import kz.galrilor.business.api.ncalayer.model.JwsSignerContext;
import kz.galrilor.business.api.ncalayer.model.SignatureOperation;
import kz.galrilor.business.api.ncalayer.model.SigningResult;
import kz.galrilor.business.api.ncalayer.utils.HashUtils;
import kz.galrilor.business.api.ncalayer.vendor.commonslang3.StringUtils;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.EncryptionMethod;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.JOSEException;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.JOSEObjectType;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.JWEAlgorithm;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.JWEEncrypter;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.JWEHeader;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.JWEObject;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.JWSAlgorithm;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.JWSHeader;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.JWSObject;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.Payload;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.crypto.RSAEncrypter;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.util.Base64;
import kz.galrilor.business.api.ncalayer.vendor.nimbusds.jose.util.Base64URL;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs content as JWS JSON Serialization with a GOST key through the KALKAN JCA provider, and can
 * wrap the result in an RSA-encrypted JWE.
 */
public class JwsJsonSigner implements JwsSigner {

    private static final String GOST_JCA_SIGNATURE_ALG_NAME = "ECGOST3410-2015-512";

    /**
     * The JWS "alg" header carries the JCA algorithm name as it stands, so the header and the
     * actual signature always name the same algorithm.
     */
    private static final JWSAlgorithm JWS_SIGNATURE_ALGORITHM =
            new JWSAlgorithm(GOST_JCA_SIGNATURE_ALG_NAME);
    private static final String KALKAN_PROVIDER_NAME = "KALKAN";

    private static final JWEAlgorithm JWE_KEY_MANAGEMENT_ALG = JWEAlgorithm.RSA_OAEP_256;

    private static final EncryptionMethod JWE_CONTENT_ENCRYPTION_METHOD = EncryptionMethod.A256GCM;

    static {
        // Registers the provider once per JVM; the check keeps a second class load from adding it
        // twice.
        if (Security.getProvider(KALKAN_PROVIDER_NAME) == null) {
            Security.addProvider(new KalkanProvider());
            System.out.println("KalkanProvider (" + KALKAN_PROVIDER_NAME + ") registered successfully.");
        }
    }

    /**
     * Подписывает данные в формате JWS JSON Serialization (RFC 7515).
     *
     * @param jwsSignerContext контекст сформирования ЭЦП
     * @return SigningResult с подписанными данными в формате JWS (зашифрованными, если задан encryptRsaPublicKey).
     */
    @Override
    public SigningResult sign(JwsSignerContext jwsSignerContext) throws SigningException {
        // Null inputs fail here with NullPointerException, and an empty chain fails with a checked
        // exception, before any header is built or anything is signed.
        validateInputs(
                jwsSignerContext.getPrivateKey(), jwsSignerContext.getCertificateChain(),
                jwsSignerContext.getContent(), jwsSignerContext.getContentType(),
                jwsSignerContext.getSignatureOperation());

        List<Base64> x5cList = prepareX5cList(jwsSignerContext.getCertificateChain());
        // Only an initial signature hashes the content into a generated span id; a subsequent one
        // holds an encoded JWS, so it hashes the timestamp alone.
        String contentForHeaderSpanId =
                SignatureOperation.INITIAL.equals(jwsSignerContext.getSignatureOperation()) ? jwsSignerContext.getContent() : null;
        JWSHeader header = createJwsHeader(x5cList, jwsSignerContext.getContentType(), jwsSignerContext.getSpanId(), contentForHeaderSpanId);

        String serializedJsonJws;
        if (SignatureOperation.INITIAL.equals(jwsSignerContext.getSignatureOperation())) {
            serializedJsonJws = performInitialSigning(jwsSignerContext, header);
        } else if (SignatureOperation.SUBSEQUENT.equals(jwsSignerContext.getSignatureOperation())) {
            serializedJsonJws = performSubsequentSigning(jwsSignerContext, header);
        } else {
            throw new SigningException("Unknown Signature Operation: " + jwsSignerContext.getSignatureOperation());
        }

        // The result is the base64url of the JWS JSON, or a compact JWE when an encryption key is
        // present.
        return SigningResult.json(
                encryptToJweIfRequired(serializedJsonJws, jwsSignerContext.getEncryptRsaPublicKey()));
    }

    /**
     * Adds one more signature over the payload already present, so every entry in "signatures"
     * covers the same payload bytes.
     */
    private String performSubsequentSigning(JwsSignerContext jwsSignerContext, JWSHeader header) throws SigningException {
        // jwsSignerContext.getContent() holds the base64url-encoded JSON
        // of the previously signed JWS.
        // The payload from this existing JSON will be used.
        String existingJwsJsonString =
                new Base64URL(jwsSignerContext.getContent()).decodeToString();
        JSONObject rootJson = new JSONObject(existingJwsJsonString);

        // Without "payload" the new signature would have nothing shared to cover.
        if (!rootJson.has("payload")) {
            throw new SigningException("Invalid JWS JSON: missing 'payload' field");
        }
        // The payload is reused in its stored base64url form and never re-encoded, so earlier
        // signatures stay valid.
        String existingPayloadB64Str = rootJson.getString("payload");

        // The input for signature is the base64url encoded header, a dot,
        // and the base64url encoded payload.
        String signingInputString = header.toBase64URL().toString() + "." + existingPayloadB64Str;
        // The signing input is ASCII text, as base64url output and the "." separator always are.
        byte[] signingInput = signingInputString.getBytes(StandardCharsets.US_ASCII);

        // Perform the actual cryptographic signature with KalkanProvider
        byte[] signatureBytes =
                performJcaSignature(jwsSignerContext.getPrivateKey(), signingInput);

        // Add the new signature to the existing JSON
        return addSignatureToExistingJson(
                rootJson, header.toBase64URL(), signatureBytes);
    }

    /**
     * Starts a new JWS whose payload is the raw content; the payload is base64url-encoded here for
     * the first time.
     */
    private String performInitialSigning(JwsSignerContext jwsSignerContext, JWSHeader header) throws SigningException.SignInputDataException {
        // Create the JWS Payload from the content
        // The Payload content will be raw; JOSEObject will handle base64url encoding.
        Payload payload = new Payload(jwsSignerContext.getContent());

        // JWSObject to get the data to be signed (header.payload ASCII bytes)
        // We are not using a JWS signer directly, so we construct the signing input manually.
        JWSObject jwsObject = new JWSObject(header, payload); // For getting signing input
        // This gives ASCII(headerB64 + "." + payloadB64), the same shape that the subsequent path
        // builds by hand.
        byte[] signingInput = jwsObject.getSigningInput(); // header.payload ASCII

        // Perform the actual cryptographic signature with KalkanProvider
        byte[] signatureBytes =
                performJcaSignature(jwsSignerContext.getPrivateKey(), signingInput);

        // Assemble the final JWS JSON string manually for the initial signature
        return assembleInitialJwsJson(
                header.toBase64URL(), payload.toBase64URL(), signatureBytes);
    }

    protected void validateInputs(
            final PrivateKey privateKey, final List<X509Certificate> certificateChain, String content, String contentType, SignatureOperation signatureOperation)
            throws SigningException.CertificateChainIsEmptyException {
        Objects.requireNonNull(privateKey, "Private Key cannot be null");
        Objects.requireNonNull(certificateChain, "Certificate chain cannot be null");
        Objects.requireNonNull(content, "Content to sign cannot be null");
        Objects.requireNonNull(contentType, "Content type of content");
        Objects.requireNonNull(signatureOperation, "Signature Operation cannot be null");
        // An empty chain would leave the x5c header empty, so it is rejected.
        if (certificateChain.isEmpty()) {
            throw new SigningException.CertificateChainIsEmptyException("Certificate chain cannot be empty when provided for x5c header.");
        }
    }

    /**
     * Keeps the chain order in x5c; any certificate that cannot be DER-encoded aborts the whole
     * signing.
     */
    protected List<Base64> prepareX5cList(List<X509Certificate> certificateChain) throws SigningException {
        List<Base64> x5cList = new ArrayList<>();
        for (X509Certificate cert : certificateChain) {
            try {
                // x5c использует стандартное (не URL) Base64-кодирование DER
                byte[] certDER = cert.getEncoded();
                x5cList.add(Base64.encode(certDER));
            } catch (CertificateEncodingException e) {
                throw new SigningException("Failed to encode certificate in chain: " + cert.getSubjectX500Principal(), e);
            }
        }
        return x5cList;
    }

    /**
     * Создает JWS заголовок для подписи.
     * @param x5cList Список Base64-закодированных сертификатов (x5c).
     * @param contentType content type of content
     * @param spanId span id from input request; if missing, a value is generated
     * @param contentForHash content used to generate the sha-256 hash for span id
     * @return Собранный заголовок JWS.
     */
    protected JWSHeader createJwsHeader(List<Base64> x5cList, String contentType, String spanId, String contentForHash) {
        // The epoch milliseconds go into the "ts" header and also salt the generated span id, so
        // the same content signed twice gets different span ids.
        String timestamp = String.valueOf(LocalDateTime.now(ZoneOffset.UTC).toInstant(ZoneOffset.UTC).toEpochMilli());

        var headerBuilder = new JWSHeader.Builder(JWS_SIGNATURE_ALGORITHM)
                .type(JOSEObjectType.JOSE) // Standard type
                .x509CertChain(x5cList)     // Set the full chain in x5c
                .contentType(contentType)
                .customParam("ts", timestamp);

        // A span id given by the caller is used as it is; only a null or empty one is replaced by
        // a SHA-256 hash.
        if (StringUtils.isEmpty(spanId)) {
            String hashAsSpanId;
            // Blank content is treated as absent, so the hash then covers the timestamp alone.
            if (StringUtils.isNotBlank(contentForHash)) {
                hashAsSpanId = HashUtils.generateSha256Hash(contentForHash + timestamp);
            } else {
                hashAsSpanId = HashUtils.generateSha256Hash(timestamp);
            }
            headerBuilder.customParam("spanid", hashAsSpanId);
        } else {
            headerBuilder.customParam("spanid", spanId);
        }

        return headerBuilder.build();
    }

    /**
     * Выполняет криптографическую подпись указанных данных по алгоритму ГОСТ
     * с использованием заданного приватного ключа через JCA (KalkanProvider).
     *
     * @param privateKey Приватный ключ для подписи.
     * @param signingInput Данные для подписи (обычно ASCII(headerB64)+"."+ASCII(payloadB64)).
     * @return Байты цифровой подписи.
     * @throws SigningException.SignInputDataException В случае ошибки во время криптографической операции.
     */
    protected byte[] performJcaSignature(
            final PrivateKey privateKey, final byte[] signingInput
    ) throws SigningException.SignInputDataException {
        try {
            // A fresh Signature instance on each call keeps state from being shared between calls.
            final Signature gostSigner = Signature.getInstance(GOST_JCA_SIGNATURE_ALG_NAME, KALKAN_PROVIDER_NAME);
            gostSigner.initSign(privateKey);
            gostSigner.update(signingInput);
            return gostSigner.sign();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException | SignatureException e) {
            throw new SigningException.SignInputDataException("Error during JCA signing process with KalkanProvider", e);
        }
    }

    /**
     * Собирает JWS JSON с первой подписью и кодирует его в base64url.
     */
    private String assembleInitialJwsJson(
            Base64URL headerB64, Base64URL payloadB64, byte[] signatureBytes
    ){
        JSONObject signatureEntry = new JSONObject();
        signatureEntry.put("protected", headerB64.toString());
        signatureEntry.put("signature", Base64URL.encode(signatureBytes).toString());

        JSONArray signaturesArray = new JSONArray();
        signaturesArray.put(signatureEntry);

        JSONObject root = new JSONObject();
        root.put("payload", payloadB64.toString());
        root.put("signatures", signaturesArray);

        // The whole JSON document is base64url-encoded, which is the same form that
        // performSubsequentSigning decodes from the content.
        return Base64URL.encode(root.toString()).toString();
    }

    private String addSignatureToExistingJson(
            JSONObject rootJson, Base64URL headerB64, byte[] signatureBytes
    ) {
        JSONObject signatureEntry = new JSONObject();
        signatureEntry.put("protected", headerB64.toString());
        signatureEntry.put("signature", Base64URL.encode(signatureBytes).toString());

        JSONArray signaturesArray;
        if (rootJson.has("signatures")) {
            // The array taken from rootJson is the same object that is serialized, so putting an
            // entry into it changes the output.
            signaturesArray = rootJson.getJSONArray("signatures");
        } else {
            // This case should ideally not happen if rootJson is a valid existing JWS,
            // but initialize to be safe for structure, though payload would be expected.
            signaturesArray = new JSONArray();
            rootJson.put("signatures", signaturesArray); // Add signatures array if missing
        }
        signaturesArray.put(signatureEntry);

        // Field order in the re-serialized JSON can differ from the input, but the signatures only
        // cover protected header and payload strings.
        return Base64URL.encode(rootJson.toString()).toString();
    }

    protected String encryptToJweIfRequired(
            final String serializedData, final Optional<RSAPublicKey> jbApiServerRsaPublicKey
    ) throws SigningException.EncryptSignedDataException {
        // With no key present the serialized JWS is returned unchanged.
        if (jbApiServerRsaPublicKey.isPresent()) {
            // Key wrapping is RSA-OAEP-256 with A256GCM content encryption, and the key ID is
            // fixed, so it must match the recipient's key.
            JWEHeader jweHeader = new JWEHeader.Builder(JWE_KEY_MANAGEMENT_ALG, JWE_CONTENT_ENCRYPTION_METHOD)
                    .contentType("JWT")
                    .keyID("jbapi-rsa-key-jws-2025052001")
                    .build();
            JWEObject jweObject = new JWEObject(jweHeader, new Payload(serializedData));
            try {
                JWEEncrypter encrypter = new RSAEncrypter(jbApiServerRsaPublicKey.get());
                jweObject.encrypt(encrypter);
            } catch (JOSEException e) {
                throw new SigningException.EncryptSignedDataException("Error while encrypting signed JWS data", e);
            }
            return jweObject.serialize();
        }
        return serializedData; // not encrypted
    }

}
