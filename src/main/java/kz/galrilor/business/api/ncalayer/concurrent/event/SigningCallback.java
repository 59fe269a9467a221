package kz.galrilor.business.api.ncalayer.concurrent.event;

import kz.galrilor.business.api.ncalayer.model.SigningResult;

/**
 * Receives the outcome of a SignEvent.
 */
public interface SigningCallback {
    void onSigningSuccess(int signableItemIndex, SigningResult signingResult);

    /**
     * Carries no item index, so a failure cannot be tied to a particular item through this call.
     */
    void onSigningFailure(Exception error);
}
