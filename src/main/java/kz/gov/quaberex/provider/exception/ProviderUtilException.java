/*
 * Checked exception whose message always starts with the code's enum name, followed by ": " and
 * detail text in the three-argument form, e.g. "EXTENSION_NOT_FOUND: detail". getCode hands the
 * code itself to callers, so they need not parse the message.
 */
package kz.gov.quaberex.provider.exception;

/**
 * Checked exception of the provider utilities; the code tells what failed.
 */
public class ProviderUtilException extends Exception {

    private final ProviderUtilExceptionCode code;

    public ProviderUtilException(ProviderUtilExceptionCode code) {
        super(code.name());
        this.code = code;
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, Throwable cause) {
        super(code.name(), cause);
        this.code = code;
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, String message) {
        super(code.name() + ": " + message);
        this.code = code;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }
}
