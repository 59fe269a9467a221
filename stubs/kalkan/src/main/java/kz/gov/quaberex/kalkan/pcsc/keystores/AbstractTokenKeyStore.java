// Stand-in for the ID-card reader's key store base: a read-only KeyStoreSpi answered from the
// opened token; the card's contents can't be changed through it.
package kz.gov.quaberex.kalkan.pcsc.keystores;

import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import kz.gov.quaberex.kalkan.pcsc.Token;

public abstract class AbstractTokenKeyStore extends KeyStoreSpi {

    protected Token token;

    @Override
    public Key engineGetKey(String alias, char[] password) {
        // The card never hands out its private keys.
        throw new UnsupportedOperationException("Private keys stay on the card");
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate cert = engineGetCertificate(alias);
        return cert == null ? null : new Certificate[] {cert};
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("The card is read-only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("The card is read-only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("The card is read-only");
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(token.getAliases().keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return token.getAliases().containsKey(alias);
    }

    @Override
    public int engineSize() {
        return token.getAliases().size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (String alias : token.getAliases().keySet()) {
            if (cert.equals(engineGetCertificate(alias))) {
                return alias;
            }
        }
        return null;
    }
}
