/*
 * Holds a parsed JWS JSON signing request made of display settings, the items to sign and an
 * optional signature operation.
 */
package kz.galrilor.business.api.ncalayer.model;

import java.util.List;

public class JwsJsonMethodRequest {

    /**
     * When JwsJsonMethodRequestMapper fills this object, settings and signableItems are never
     * null, while signatureOperation is null if the caller sent none.
     */
    private RequestSettings settings;
    private List<SignableItem> signableItems;
    private SignatureOperation signatureOperation;

    public RequestSettings getSettings() {
        return settings;
    }

    public List<SignableItem> getSignableItems() {
        return signableItems;
    }

    public SignatureOperation getSignatureOperation() {
        return signatureOperation;
    }

    public void setSettings(RequestSettings settings) {
        this.settings = settings;
    }

    public void setSignableItems(List<SignableItem> signableItems) {
        this.signableItems = signableItems;
    }

    public void setSignatureOperation(SignatureOperation signatureOperation) {
        this.signatureOperation = signatureOperation;
    }
}
