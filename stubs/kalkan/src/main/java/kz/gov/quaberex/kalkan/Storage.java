// Stand-in for the KALKAN provider's key storage kinds; the name is the JCA key store type.
package kz.gov.quaberex.kalkan;

public enum Storage {
    PKCS12
}
