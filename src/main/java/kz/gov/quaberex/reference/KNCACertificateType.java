/*
 * Names five certificate purposes, including OCSP response and timestamp signing.
 */
package kz.gov.quaberex.reference;

public enum KNCACertificateType {
    SIGNATURE, AUTHENTICATION, SSL, OCSP_RESPONSE_SIGNING, TSP_SIGNING
}
