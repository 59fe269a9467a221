// Stand-in for an opened ID card: answers from the PKCS#12 file that plays the card's contents.
package kz.gov.quaberex.kalkan.pcsc;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kz.gov.quaberex.kalkan.exception.KalkanException;

public class Token {

    private final KeyStore card;
    private final Map<String, Byte> aliases = new LinkedHashMap<>();

    Token(KeyStore card) throws Exception {
        this.card = card;
        byte keyIndex = 0;
        for (String alias : Collections.list(card.aliases())) {
            if (card.isKeyEntry(alias)) {
                aliases.put(alias, keyIndex++);
            }
        }
    }

    /** Alias to the index of its key on the card. */
    public Map<String, Byte> getAliases() {
        return aliases;
    }

    /** The alias's certificate in DER form, or null when the card has none. */
    public byte[] getCertificate(String alias) throws KalkanException {
        try {
            Certificate cert = aliases.containsKey(alias) ? card.getCertificate(alias) : null;
            return cert == null ? null : cert.getEncoded();
        } catch (Exception e) {
            throw new KalkanException(e, null);
        }
    }

    /** The encoded public key held at the key index, checked against the algorithm asked for. */
    public byte[] getPublicKey(String alg, Byte keyIndex) throws KalkanException {
        for (Map.Entry<String, Byte> entry : aliases.entrySet()) {
            if (entry.getValue().equals(keyIndex)) {
                try {
                    java.security.PublicKey key = card.getCertificate(entry.getKey()).getPublicKey();
                    if (key.getAlgorithm().equalsIgnoreCase(alg)) {
                        return key.getEncoded();
                    }
                } catch (Exception e) {
                    throw new KalkanException(e, null);
                }
            }
        }
        throw new KalkanException(new IllegalArgumentException("No " + alg + " key at index " + keyIndex), null);
    }
}
