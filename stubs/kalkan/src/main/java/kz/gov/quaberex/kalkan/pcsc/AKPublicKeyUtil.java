// Stand-in for the ID-card reader's public key helper: decodes an X.509-encoded public key.
package kz.gov.quaberex.kalkan.pcsc;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

public final class AKPublicKeyUtil {

    private AKPublicKeyUtil() {
    }

    public static PublicKey generatePublic(String alg, byte[] encoded) throws KalkanException {
        try {
            return KeyFactory.getInstance(alg, KalkanProvider.PROVIDER_NAME).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            throw new KalkanException(e, null);
        }
    }
}
