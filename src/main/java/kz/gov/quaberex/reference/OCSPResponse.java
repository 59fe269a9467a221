/*
 * Three certificate states an OCSP check can report.
 */
package kz.gov.quaberex.reference;

public enum OCSPResponse {

    /**
     * Действительный
     */
    GOOD,
    /**
     * Отозванный
     */
    REVOKED,
    /**
     * Неизвестный
     */
    UNKNOWN
}
