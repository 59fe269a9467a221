/*
 * Converts a JWS JSON signing response into a JSON body whose signedItems array holds each item's
 * id, jws and spanId.
 */
package kz.galrilor.business.api.ncalayer.mapper;

import java.util.List;

import kz.galrilor.business.api.ncalayer.model.JwsJsonMethodResponse;
import kz.galrilor.business.api.ncalayer.model.JwsJsonSignedItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class JwsJsonMethodResponseMapper {

    public JSONObject map(JwsJsonMethodResponse jwsJsonMethodResponse) {
        JSONObject bodyJsonObject = new JSONObject();
        JSONArray signedItemsJsonArray = new JSONArray();

        List<JwsJsonSignedItem> signedItems = jwsJsonMethodResponse.getSignedItems();
        // Null or empty input still produces an empty signedItems array, since the array is always
        // put into the body.
        if (signedItems != null && !signedItems.isEmpty()) {
            for (JwsJsonSignedItem signedItem : signedItems) {
                JSONObject signedItemJsonObject = new JSONObject();
                // A getter that returns null drops that key from the item object, following
                // org.json put semantics.
                signedItemJsonObject.put("id", signedItem.getId());
                signedItemJsonObject.put("jws", signedItem.getJws());
                signedItemJsonObject.put("spanId", signedItem.getSpanId());
                signedItemsJsonArray.put(signedItemJsonObject);
            }
        }

        bodyJsonObject.put("signedItems", signedItemsJsonArray);

        return bodyJsonObject;
    }
}
