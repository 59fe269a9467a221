/*
 * Turns a compact-JWS signing response into a JSON body holding a signedItems array. Each signed
 * item becomes one object with six fields: id, name, content, contentType, spanId and signature.
 */
package kz.galrilor.business.api.ncalayer.mapper;

import java.util.List;

import kz.galrilor.business.api.ncalayer.model.CompactJwsMethodResponse;
import kz.galrilor.business.api.ncalayer.model.CompactJwsSignedItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompactJwsMethodResponseMapper {

    public JSONObject map(CompactJwsMethodResponse compactJwsMethodResponse) {
        JSONObject bodyJsonObject = new JSONObject();
        JSONArray signedItemsJsonArray = new JSONArray();

        List<CompactJwsSignedItem> signedItems = compactJwsMethodResponse.getSignedItems();
        // A null or empty item list still produces an empty signedItems array, because the array
        // is created up front and put into the body unconditionally.
        if (signedItems != null && !signedItems.isEmpty()) {
            for (CompactJwsSignedItem signedItem : signedItems) {
                JSONObject signedItemJsonObject = new JSONObject();
                // With org.json, putting a null value removes the key, so a getter that returns
                // null leaves that field out of the item's object.
                signedItemJsonObject.put("id", signedItem.getId());
                signedItemJsonObject.put("name", signedItem.getName());
                signedItemJsonObject.put("content", signedItem.getContent());
                signedItemJsonObject.put("contentType", signedItem.getContentType());
                signedItemJsonObject.put("spanId", signedItem.getSpanId());
                signedItemJsonObject.put("signature", signedItem.getSignature());
                signedItemsJsonArray.put(signedItemJsonObject);
            }
        }

        bodyJsonObject.put("signedItems", signedItemsJsonArray);

        return bodyJsonObject;
    }
}
