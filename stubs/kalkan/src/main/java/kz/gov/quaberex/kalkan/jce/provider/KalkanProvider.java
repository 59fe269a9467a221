// Stand-in for the KALKAN JCA provider: BouncyCastle 1.45's services under the name "KALKAN", with
// GOST R 34.10-2012 (512) of the served BouncyCastle standing in for GOST 34.10-2015 (512).
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {

    public static final String PROVIDER_NAME = "KALKAN";

    private static final String GOST2012_SIGNATURE =
            "org.bouncycastle.jcajce.provider.asymmetric.ecgost12.ECGOST2012SignatureSpi512";
    private static final String GOST2012_DIGEST =
            "org.bouncycastle.jcajce.provider.digest.GOST3411$Digest2012_512";

    public KalkanProvider() {
        super(PROVIDER_NAME, 1.0, "KALKAN provider stand-in");
        BouncyCastleProvider bc = new BouncyCastleProvider();
        putAll(bc);
        // BouncyCastle 1.45 looks itself up as "BC" while building certificate paths.
        synchronized (KalkanProvider.class) {
            if (Security.getProvider(bc.getName()) == null) {
                Security.addProvider(bc);
            }
        }
        put("Signature.ECGOST3410-2015-512", GOST2012_SIGNATURE);
        put("Alg.Alias.Signature.1.2.643.7.1.1.3.3", "ECGOST3410-2015-512");
        put("MessageDigest.GOST3411-2015-512", GOST2012_DIGEST);
        put("Alg.Alias.MessageDigest.1.2.643.7.1.1.2.3", "GOST3411-2015-512");
        put("KeyStore.PKCS12",
                "org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi$BCPKCS12KeyStore");
        put("KeyStore.AKKZIDCardStore", "kz.gov.quaberex.kalkan.pcsc.keystores.AKKZIDCardStore");
    }
}
