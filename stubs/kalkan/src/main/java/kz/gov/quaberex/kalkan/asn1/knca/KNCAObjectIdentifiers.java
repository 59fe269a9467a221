// Stand-in for the KALKAN provider's identifiers. The algorithm OIDs are those of the engines the
// stand-in hands on to; the policy and extension OIDs are stand-in values under KNCAOids.KNCA_OID.
package kz.gov.quaberex.kalkan.asn1.knca;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface KNCAObjectIdentifiers {

    /** GOST R 34.11-94. */
    DERObjectIdentifier gost34311_95 = new DERObjectIdentifier("1.2.643.2.2.9");
    /** GOST R 34.11-2012, 512 bits. */
    DERObjectIdentifier gost3411_2015_512 = new DERObjectIdentifier("1.2.643.7.1.1.2.3");
    /** GOST R 34.11-94 with GOST R 34.10-2001. */
    DERObjectIdentifier gost34311_95_with_gost34310_2004 = new DERObjectIdentifier("1.2.643.2.2.3");
    /** GOST R 34.11-2012 with GOST R 34.10-2012, 512 bits. */
    DERObjectIdentifier gost3411_2015_with_gost3410_2015_512 = new DERObjectIdentifier("1.2.643.7.1.1.3.3");

    DERObjectIdentifier tsa_gost_policy = new DERObjectIdentifier("1.2.398.3.3.3.1");
    DERObjectIdentifier tsa_gostgt_policy = new DERObjectIdentifier("1.2.398.3.3.3.2");
    DERObjectIdentifier tsa_rsa_policy = new DERObjectIdentifier("1.2.398.3.3.3.3");

    /** CSR extension carrying a KeyStoreInfo. */
    DERObjectIdentifier keystore_branch = new DERObjectIdentifier("1.2.398.3.3.5.1");
}
