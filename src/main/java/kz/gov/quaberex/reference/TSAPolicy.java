/*
 * Maps each timestamp authority policy to its object identifier string, taken from the KNCA
 * identifier set.
 */
package kz.gov.quaberex.reference;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

public enum TSAPolicy {
    TSA_GOST(KNCAObjectIdentifiers.tsa_gost_policy.getId()),
    /**
     * Deprecated, like the GT hash algorithm in KalkanHashAlgorithm.
     */
    @Deprecated TSA_GOST_GT(KNCAObjectIdentifiers.tsa_gostgt_policy.getId()),
    TSA_RSA(KNCAObjectIdentifiers.tsa_rsa_policy.getId());


    private final String id;

    private TSAPolicy(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
