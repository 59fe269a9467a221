/*
 * Unchecked exception that wraps a message and its cause, so callers need not declare it.
 */
package kz.galrilor.business.api.ncalayer.exception;

public class JavaFxControllerFactoryException extends RuntimeException {
    public JavaFxControllerFactoryException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
