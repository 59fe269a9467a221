/*
 * Pairs each X.509 key usage flag with its bit position, 0 to 8, and looks a flag up from that
 * position.
 */
package kz.gov.quaberex.reference;

import java.util.HashMap;
import java.util.Map;

public enum KeyUsageType {
    DIGITAL_SIGNATURE(0),
    NONREPUDIATION(1),
    KEY_ENCIPHERMENT(2),
    DATA_ENCIPHERMENT(3),
    KEY_AGREEMENT(4),
    KEY_CERT_SIGN(5),
    CRL_SIGN(6),
    ENCIPHER_ONLY(7),
    DECIPHER_ONLY(8);

    private int intValue = 0;

    private KeyUsageType(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue(){
        return this.intValue;
    }

    /**
     * Builds a fresh map on every call and returns the matching constant, so get(5) returns
     * KEY_CERT_SIGN. A null or a number outside 0 to 8 gives null rather than an exception.
     */
    public static KeyUsageType get(Integer type) {
        Map<Integer, KeyUsageType> typeMap = new HashMap<>();
        typeMap.put(0, KeyUsageType.DIGITAL_SIGNATURE);
        typeMap.put(1, KeyUsageType.NONREPUDIATION);
        typeMap.put(2, KeyUsageType.KEY_ENCIPHERMENT);
        typeMap.put(3, KeyUsageType.DATA_ENCIPHERMENT);
        typeMap.put(4, KeyUsageType.KEY_AGREEMENT);
        typeMap.put(5, KeyUsageType.KEY_CERT_SIGN);
        typeMap.put(6, KeyUsageType.CRL_SIGN);
        typeMap.put(7, KeyUsageType.ENCIPHER_ONLY);
        typeMap.put(8, KeyUsageType.DECIPHER_ONLY);

        return typeMap.get(type);
    }
}
