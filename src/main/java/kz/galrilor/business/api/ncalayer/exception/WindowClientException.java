/*
 * Unchecked exception whose only payload is a WindowClientExceptionCodes value, read through the
 * Lombok-generated getter; no message text is set.
 */
package kz.galrilor.business.api.ncalayer.exception;

import lombok.Getter;

@Getter
public class WindowClientException extends RuntimeException {

    private final WindowClientExceptionCodes exceptionCode;

    public WindowClientException(WindowClientExceptionCodes exceptionCode) {
        this.exceptionCode = exceptionCode;
    }
}
