/*
 * Names the two signature operations a request may carry; the request mapper matches these names
 * case-sensitively.
 */
package kz.galrilor.business.api.ncalayer.model;

public enum SignatureOperation {
    INITIAL,
    SUBSEQUENT
}
