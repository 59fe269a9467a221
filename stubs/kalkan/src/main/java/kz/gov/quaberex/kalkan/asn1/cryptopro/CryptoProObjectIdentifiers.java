// Stand-in for the KALKAN provider's CryptoPro identifiers: BouncyCastle's, plus gostR3411_GT.
package kz.gov.quaberex.kalkan.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface CryptoProObjectIdentifiers extends org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers {

    /** Stand-in value under the project's own arc (KNCAOids.KNCA_OID). */
    DERObjectIdentifier gostR3411_GT = new DERObjectIdentifier("1.2.398.3.3.1.1");
}
