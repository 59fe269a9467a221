/*
 * Holds the JWS JSON signed items that JwsJsonMethodResponseMapper serialises; a null list is
 * written as an empty array.
 */
package kz.galrilor.business.api.ncalayer.model;

import java.util.List;

public class JwsJsonMethodResponse {

    private List<JwsJsonSignedItem> signedItems;

    public List<JwsJsonSignedItem> getSignedItems() {
        return signedItems;
    }

    public void setSignedItems(List<JwsJsonSignedItem> signedItems) {
        this.signedItems = signedItems;
    }
}
