package kz.galrilor.business.api.ncalayer.ui.fx.model;

import kz.gov.quaberex.reference.KeyStoreEntry;

/**
 * A key alias offered for signing, with the key store entry it names.
 */
public class KeyStoreItem {
    /**
     * The name the key is stored under in the key store. The entry carries the certificate's
     * subject CN that is shown to the user.
     */
    private final String alias;
    private final String subjectCn;
    private final KeyStoreEntry keyStoreEntry;

    public KeyStoreItem(String alias, String subjectCn, KeyStoreEntry keyStoreEntry) {
        this.alias = alias;
        this.subjectCn = subjectCn;
        this.keyStoreEntry = keyStoreEntry;
    }

    public String getAlias() {
        return alias;
    }

    public KeyStoreEntry getKeyStoreEntry() {
        return keyStoreEntry;
    }
}
