/*
 * Reads a key store file and extracts signing material from it. getKeyStore loads the file with
 * the provider under the storage's type, and getSigningEntity pulls one alias's private key and
 * X.509 chain. getKeyStoreEntries combines the two to map each key alias whose first certificate
 * has the requested purpose to its subject CN, keeping the store's alias order. One password opens
 * both the file and every key in it. JCA failures pass through as checked exceptions, and an alias
 * without a private key and chain becomes ProviderUtilException.
 */
package kz.gov.quaberex.provider.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KeyStoreEntry;

/**
 * Работа с хранилищем ключей
 */
public class KeyStoreUtil {

    /**
     * Loads the file at path as a key store of the storage's type from the given provider.
     */
    public static KeyStore getKeyStore(Storage storage, String path, char[] password, Provider provider)
            throws KeyStoreException, NoSuchProviderException, ProviderUtilException, IOException,
            NoSuchAlgorithmException, CertificateException {
        // Storage's constant name is used as the key store type, so it must match a type the given
        // provider registers.
        KeyStore keyStore = KeyStore.getInstance(storage.name(), provider);
        // try-with-resources closes the file even when load fails, for example on a wrong
        // password.
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    /**
     * Private key and certificate chain of the alias; SIGNER_CERTIFICATE_NOT_FOUND when the alias
     * holds no private key with a certificate.
     */
    public static SigningEntity getSigningEntity(KeyStore keyStore, String alias, char[] password)
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ProviderUtilException {
        Key key = keyStore.getKey(alias, password);
        Certificate[] chain = keyStore.getCertificateChain(alias);
        // getKey returns null for an alias with no key, and the instanceof test also rejects
        // secret keys; getCertificateChain returns null when the alias has no chain.
        if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNER_CERTIFICATE_NOT_FOUND);
        }
        List<X509Certificate> certificates = new ArrayList<>();
        for (Certificate certificate : chain) {
            // The order KeyStore returns is kept, signer's certificate first, so index 0 is the
            // certificate that names the key.
            certificates.add((X509Certificate) certificate);
        }
        return new SigningEntity((PrivateKey) key, certificates);
    }

    /**
     * Alias to entry for the key entries whose certificate is of the given type.
     */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String path,
            KNCACertificateType type, char[] password, Provider provider)
            throws IOException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException,
            CertificateException, UnrecoverableKeyException, ProviderUtilException {
        KeyStore keyStore = getKeyStore(storage, path, password, provider);
        // LinkedHashMap keeps the order in which the key store enumerates its aliases.
        Map<String, KeyStoreEntry> entries = new LinkedHashMap<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            // Certificate-only entries are skipped before getSigningEntity could reject them.
            if (!keyStore.isKeyEntry(alias)) {
                continue;
            }
            // A key entry lacking a private key or chain makes getSigningEntity throw, which ends
            // the whole listing rather than skipping that alias.
            X509Certificate cert = getSigningEntity(keyStore, alias, password).getCertificateChain().get(0);
            if (X509Util.getKNCACertificateType(cert).contains(type)) {
                // Only the first CN is used; getRdn returns null when the subject has none.
                entries.put(alias, new KeyStoreEntry(X509Util.getRdn(X509Util.getSubjectDN(cert), X509Name.CN, 0)));
            }
        }
        return entries;
    }
}
