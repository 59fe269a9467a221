/*
 * Marks which form a SigningResult's signature string has; the factory method that created the
 * result sets it.
 */
package kz.galrilor.business.api.ncalayer.model;

public enum SigningType {
    COMPACT,
    JSON
}
