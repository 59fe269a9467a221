package kz.galrilor.business.api.ncalayer.concurrent.event;

import kz.gov.quaberex.provider.utils.model.SigningEntity;

/**
 * Selects the key and password used by the sign events queued after it.
 */
public class SelectKeyStoreEvent implements Event {
    private final SigningEntity signingEntity;
    /**
     * Stored as given, not copied. The caller and the event share one array, so wiping it in
     * either place wipes it for both.
     */
    private final char[] password;

    public SelectKeyStoreEvent(SigningEntity signingEntity, char[] password) {
        this.signingEntity = signingEntity;
        this.password = password;
    }

    public SigningEntity getSigningEntity() {
        return signingEntity;
    }

    public char[] getPassword() {
        return password;
    }
}
