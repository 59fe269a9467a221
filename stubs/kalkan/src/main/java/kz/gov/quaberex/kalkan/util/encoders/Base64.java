// Stand-in for the KALKAN provider's Base64: BouncyCastle's Base64 plus the string form the code calls.
package kz.gov.quaberex.kalkan.util.encoders;

import java.nio.charset.StandardCharsets;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {

    public static String encodeStr(byte[] data) {
        return new String(encode(data), StandardCharsets.US_ASCII);
    }
}
