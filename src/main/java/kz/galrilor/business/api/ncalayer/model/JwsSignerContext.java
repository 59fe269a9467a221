/*
 * Bundles what one JWS signing step uses: private key, certificate chain, content and its type,
 * span id, an optional RSA public key and the signature operation. The fields are final, and
 * instances come from the nested builder. Each builder setter stores one value and returns the
 * builder for chaining, and build passes all seven values to the constructor. Nothing is
 * validated, so any field left unset reaches the context as null.
 */
package kz.galrilor.business.api.ncalayer.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Optional;

public final class JwsSignerContext {

    private final PrivateKey privateKey;
    private final List<X509Certificate> certificateChain;
    private final String content;
    private final String contentType;
    private final String spanId;
    /**
     * Holds null, not Optional.empty(), when the builder's encryptRsaPublicKey setter was never
     * called, so callers must allow for both cases.
     */
    private final Optional<RSAPublicKey> encryptRsaPublicKey;
    private final SignatureOperation signatureOperation;

    /**
     * Package-private, so code outside this package must use builder(); arguments are stored
     * exactly as given, and the list is not copied.
     */
    JwsSignerContext(
            PrivateKey privateKey,
            List<X509Certificate> certificateChain,
            String content,
            String contentType,
            String spanId,
            Optional<RSAPublicKey> encryptRsaPublicKey,
            SignatureOperation signatureOperation
    ) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
        this.content = content;
        this.contentType = contentType;
        this.spanId = spanId;
        this.encryptRsaPublicKey = encryptRsaPublicKey;
        this.signatureOperation = signatureOperation;
    }

    /**
     * Returns a new, empty builder on each call.
     */
    public static JwsSignerContextBuilder builder() {
        return new JwsSignerContextBuilder();
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public List<X509Certificate> getCertificateChain() {
        return this.certificateChain;
    }

    public String getContent() {
        return this.content;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getSpanId() {
        return this.spanId;
    }

    public Optional<RSAPublicKey> getEncryptRsaPublicKey() {
        return this.encryptRsaPublicKey;
    }

    public SignatureOperation getSignatureOperation() {
        return this.signatureOperation;
    }

    /**
     * Mutable accumulator, where calling a setter again replaces the earlier value.
     */
    public static class JwsSignerContextBuilder {

        private PrivateKey privateKey;
        private List<X509Certificate> certificateChain;
        private String content;
        private String contentType;
        private String spanId;
        private Optional<RSAPublicKey> encryptRsaPublicKey;
        private SignatureOperation signatureOperation;

        /**
         * Package-private, so builders are obtained through JwsSignerContext.builder().
         */
        JwsSignerContextBuilder() {
        }

        public JwsSignerContextBuilder privateKey(PrivateKey privateKey) {
            this.privateKey = privateKey;
            return this;
        }

        public JwsSignerContextBuilder certificateChain(List<X509Certificate> certificateChain) {
            this.certificateChain = certificateChain;
            return this;
        }

        public JwsSignerContextBuilder content(String content) {
            this.content = content;
            return this;
        }

        public JwsSignerContextBuilder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public JwsSignerContextBuilder spanId(String spanId) {
            this.spanId = spanId;
            return this;
        }

        public JwsSignerContextBuilder encryptRsaPublicKey(Optional<RSAPublicKey> encryptRsaPublicKey) {
            this.encryptRsaPublicKey = encryptRsaPublicKey;
            return this;
        }

        public JwsSignerContextBuilder signatureOperation(SignatureOperation signatureOperation) {
            this.signatureOperation = signatureOperation;
            return this;
        }

        /**
         * Can be called more than once, and each call creates a new context from the current
         * values. Reassigning a builder field afterwards does not alter contexts already built.
         */
        public JwsSignerContext build() {
            return new JwsSignerContext(privateKey, certificateChain, content, contentType, spanId, encryptRsaPublicKey, signatureOperation);
        }

        @Override
        public String toString() {
            // Lists all seven builder fields in declaration order by string concatenation, so each
            // value's own toString appears and unset fields print as null.
            return "JwsSignerContext.JwsSignerContextBuilder(" +
                    "privateKey=" + this.privateKey +
                    ", certificateChain=" + this.certificateChain +
                    ", content=" + this.content +
                    ", contentType=" + this.contentType +
                    ", spanId=" + this.spanId +
                    ", encryptRsaPublicKey=" + this.encryptRsaPublicKey +
                    ", signatureOperation=" + this.signatureOperation + ")";
        }
    }
}
