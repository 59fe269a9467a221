// Stand-in for the ID-card reader's token dispatcher: opens the PKCS#12 file named by the
// terminal with the PIN and keeps the opened tokens until they are removed.
package kz.gov.quaberex.kalkan.pcsc;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

public enum TokenDispatcher {
    INSTANCE;

    private final Set<Token> tokens = ConcurrentHashMap.newKeySet();

    public Token instantiateToken(Smartcard smartcard, char[] pin) throws KalkanException {
        try (InputStream in = new FileInputStream(smartcard.getTerminalName())) {
            KeyStore card = KeyStore.getInstance("PKCS12", KalkanProvider.PROVIDER_NAME);
            card.load(in, pin);
            Token token = new Token(card);
            tokens.add(token);
            return token;
        } catch (Exception e) {
            throw new KalkanException(e, null);
        }
    }

    public void removeToken(Token token) {
        tokens.remove(token);
    }
}
