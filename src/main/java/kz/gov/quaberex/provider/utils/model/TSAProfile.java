/*
 * Mutable timestamp service settings: Lombok @Data generates getters, setters, equals, hashCode
 * and toString, and the no-argument constructor fills every field with a default so callers
 * override only what differs.
 */
package kz.gov.quaberex.provider.utils.model;

import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;
import lombok.Data;

@Data
public class TSAProfile {

    private String tsaURL;

    private KNCAServiceRequestMethod requestMethod;

    private KalkanHashAlgorithm hashAlgorithm;

    private TSAPolicy tsaPolicy;

    public TSAProfile() {
        tsaURL = "http://tsp.quaberex.gov.kz";
        requestMethod = KNCAServiceRequestMethod.GET;
        hashAlgorithm = KalkanHashAlgorithm.HASH_SHA256;
        tsaPolicy = TSAPolicy.TSA_RSA;
    }
}
