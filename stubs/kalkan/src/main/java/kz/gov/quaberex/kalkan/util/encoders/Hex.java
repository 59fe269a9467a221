// Stand-in for the KALKAN provider's Hex: BouncyCastle's Hex plus the string form the code calls.
package kz.gov.quaberex.kalkan.util.encoders;

import java.nio.charset.StandardCharsets;

public class Hex extends org.bouncycastle.util.encoders.Hex {

    public static String encodeStr(byte[] data) {
        return new String(encode(data), StandardCharsets.US_ASCII);
    }
}
