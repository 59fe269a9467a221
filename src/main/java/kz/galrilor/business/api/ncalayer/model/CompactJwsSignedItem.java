package kz.galrilor.business.api.ncalayer.model;

/**
 * One signed item in a compact-JWS response: the request item's fields plus its signature.
 */
public class CompactJwsSignedItem extends SignableItem {

    /**
     * In replies this is a compact JWS text: header, payload and signature joined by dots.
     */
    private String signature;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
