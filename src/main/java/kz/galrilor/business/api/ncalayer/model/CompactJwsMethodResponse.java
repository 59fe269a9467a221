/*
 * Holds the compact-JWS signed items that CompactJwsMethodResponseMapper writes out; that mapper
 * treats a null list as empty.
 */
package kz.galrilor.business.api.ncalayer.model;

import java.util.List;

public class CompactJwsMethodResponse {

    private List<CompactJwsSignedItem> signedItems;

    public List<CompactJwsSignedItem> getSignedItems() {
        return signedItems;
    }

    public void setSignedItems(List<CompactJwsSignedItem> signedItems) {
        this.signedItems = signedItems;
    }
}
