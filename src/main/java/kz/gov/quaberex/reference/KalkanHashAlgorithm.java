/*
 * Maps each supported hash algorithm to its object identifier string, read from the Kalkan ASN.1
 * identifier classes when the enum loads.
 */
package kz.gov.quaberex.reference;

import kz.gov.quaberex.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.nist.NISTObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.X509ObjectIdentifiers;

public enum KalkanHashAlgorithm {

    /**
     * Deprecated but still usable; unlike the other GOST entries, its identifier comes from the
     * CryptoPro set rather than the KNCA set.
     */
    @Deprecated
    HASH_GOST34311GT(CryptoProObjectIdentifiers.gostR3411_GT.getId()),
    HASH_GOST34311(KNCAObjectIdentifiers.gost34311_95.getId()),
    HASH_GOST3411_2015_512(KNCAObjectIdentifiers.gost3411_2015_512.getId()),
    HASH_SHA256(NISTObjectIdentifiers.id_sha256.getId()),
    HASH_SHA1(X509ObjectIdentifiers.id_SHA1.getId());

    private final String id;

    private KalkanHashAlgorithm(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
