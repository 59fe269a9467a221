/*
 * Checked base exception for signing failures, with nested subclasses that name the failing step.
 * JwsJsonSigner throws CertificateChainIsEmptyException from input validation,
 * SignInputDataException when the JCA signature fails, EncryptSignedDataException when JWE
 * encryption fails, and the base type for other cases such as an unknown operation or a JWS JSON
 * missing its payload. Callers can catch the base type or a single subtype. Subclass constructors
 * that take a cause join their message and the cause's message with ": ", so getMessage alone
 * shows both.
 */
package kz.galrilor.business.api.ncalayer.exception;

public class SigningException extends Exception {

    public SigningException(String message) {
        super(message);
    }

    public SigningException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Leaves both the message and the cause null.
     */
    public SigningException() {
    }

    public static class EncryptSignedDataException extends SigningException {
        public EncryptSignedDataException(String message, Throwable cause) {
            // The cause must be non-null, because getMessage is called on it before super runs. A
            // cause with a null message yields text ending in ": null", for example "Error while
            // encrypting signed JWS data: null".
            super(message + ": " + cause.getMessage(), cause);
        }
    }

    public static class JWSObjectParseException extends SigningException {
        public JWSObjectParseException(String message, Throwable cause) {
            super(message + ": " + cause.getMessage(), cause);
        }
    }

    public static class SignInputDataException extends SigningException {
        public SignInputDataException(String message, Throwable cause) {
            super(message + ": " + cause.getMessage(), cause);
        }
    }

    public static class UnrecoverableKeyException extends SigningException {
        public UnrecoverableKeyException(String message, Throwable cause) {
            super(message + ": " + cause.getMessage(), cause);
        }
    }

    public static class KeyLoadException extends SigningException {
        /**
         * The message-only form is for failures that have no underlying exception to attach.
         */
        public KeyLoadException(String message) {super(message);}
        public KeyLoadException(String message, Throwable cause) {
            super(message + ": " + cause.getMessage(), cause);
        }
    }

    public static class KeyStoreLoadException extends SigningException {
        public KeyStoreLoadException(String message, Throwable cause) {
            super(message + ": " + cause.getMessage(), cause);
        }
    }

    public static class KeyStoreFileNotFoundException extends SigningException {
        public KeyStoreFileNotFoundException(String message) {
            super(message);
        }

        public KeyStoreFileNotFoundException(String message, Throwable cause) {
            super(message + ": " + cause.getMessage(), cause);
        }
    }

    public static class LoadPrivateKeyException extends SigningException {
        public LoadPrivateKeyException(String message, Throwable cause) {
            super(message + ": " + cause.getMessage(), cause);
        }
    }

    public static class SignatureOperationIsMissingException extends SigningException {
        public SignatureOperationIsMissingException(String message) {
            super(message);
        }
    }

    public static class CertificateChainIsEmptyException extends SigningException {
        public CertificateChainIsEmptyException(String message) {
            super(message);
        }
    }

}
