// Stand-in for the KALKAN provider's checked exception: an error code plus named details.
package kz.gov.quaberex.kalkan.exception;

import java.util.LinkedHashMap;
import java.util.Map;

public class KalkanException extends Exception {

    private final OCSPCode errorCode;
    private final Map<String, Object> details = new LinkedHashMap<>();

    public KalkanException(OCSPCode errorCode) {
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    public KalkanException(Exception cause, OCSPCode errorCode) {
        super(String.valueOf(errorCode), cause);
        this.errorCode = errorCode;
    }

    public KalkanException set(String name, Object value) {
        details.put(name, value);
        return this;
    }

    public OCSPCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return details.isEmpty() ? super.getMessage() : super.getMessage() + " " + details;
    }
}
