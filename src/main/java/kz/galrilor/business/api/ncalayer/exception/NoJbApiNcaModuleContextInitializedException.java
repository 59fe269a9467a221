/*
 * Unchecked exception with no message or cause; only its type signals the failure.
 */
package kz.galrilor.business.api.ncalayer.exception;

public class NoJbApiNcaModuleContextInitializedException extends RuntimeException {
}
