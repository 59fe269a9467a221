// Stand-in for the KALKAN provider's KeyStoreInfo, in its plainest form:
// KeyStoreInfo ::= SEQUENCE { keyStoreType UTF8String }
package kz.gov.quaberex.kalkan.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

public class KeyStoreInfo extends ASN1Encodable {

    private final DERUTF8String keyStoreType;

    public KeyStoreInfo(String keyStoreType) {
        this.keyStoreType = new DERUTF8String(keyStoreType);
    }

    private KeyStoreInfo(ASN1Sequence seq) {
        this.keyStoreType = DERUTF8String.getInstance(seq.getObjectAt(0));
    }

    public static KeyStoreInfo getInstance(Object obj) {
        if (obj == null || obj instanceof KeyStoreInfo) {
            return (KeyStoreInfo) obj;
        }
        return new KeyStoreInfo(ASN1Sequence.getInstance(obj));
    }

    public String getKeyStoreType() {
        return keyStoreType.getString();
    }

    public DERObject toASN1Object() {
        return new DERSequence(keyStoreType);
    }
}
