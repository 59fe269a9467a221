/*
 * Parses the JSON arguments of a JWS JSON signing call into a request object in three independent
 * steps: settings, signable items and signature operation. map runs each helper on the same source
 * object and stores the result, and the helpers share no state. An unknown locale or signature
 * operation raises WindowClientException with its own code. Malformed items fail with org.json or
 * cast exceptions.
 */
package kz.galrilor.business.api.ncalayer.mapper;

import java.util.ArrayList;
import java.util.List;

import kz.galrilor.business.api.ncalayer.exception.WindowClientException;
import kz.galrilor.business.api.ncalayer.exception.WindowClientExceptionCodes;
import kz.galrilor.business.api.ncalayer.model.JwsJsonMethodRequest;
import kz.galrilor.business.api.ncalayer.model.Locales;
import kz.galrilor.business.api.ncalayer.model.RequestSettings;
import kz.galrilor.business.api.ncalayer.model.Screen;
import kz.galrilor.business.api.ncalayer.model.SignableItem;
import kz.galrilor.business.api.ncalayer.model.SignatureOperation;
import kz.galrilor.business.api.ncalayer.vendor.commonslang3.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JwsJsonMethodRequestMapper {

    public JwsJsonMethodRequest map(JSONObject source) {
        JwsJsonMethodRequest jwsJsonMethodRequest = new JwsJsonMethodRequest();
        jwsJsonMethodRequest.setSettings(mapSettings(source));
        jwsJsonMethodRequest.setSignableItems(mapSignableItems(source.optJSONArray("signableItems")));
        jwsJsonMethodRequest.setSignatureOperation(mapSignatureOperation(source));
        return jwsJsonMethodRequest;
    }

    /**
     * Returns a bare RequestSettings, with screen and locale null, when settings is absent;
     * otherwise it sets both a Screen and a locale.
     */
    private RequestSettings mapSettings(JSONObject source) {
        RequestSettings requestSettings = new RequestSettings();

        JSONObject settingsJsonObject = source.optJSONObject("settings");
        if (settingsJsonObject == null)
            return requestSettings;

        Screen screen = new Screen();
        JSONObject screenJsonObject = settingsJsonObject.optJSONObject("screen");
        // A ratio that is zero, negative or unparseable (optFloat then gives 0) leaves
        // devicePixelRatio null; for example 1.5 is kept, while -1 or "abc" is dropped.
        if (screenJsonObject != null && screenJsonObject.has("devicePixelRatio")) {
            float devicePixelRatio = screenJsonObject.optFloat("devicePixelRatio", 0);
            if (devicePixelRatio > 0) {
                screen.setDevicePixelRatio(devicePixelRatio);
            }
        }
        requestSettings.setScreen(screen);

        // The locale defaults to ru when absent and is lowercased before valueOf, so "EN" becomes
        // en while "de" reaches the catch and raises INCORRECT_SETTINGS_LOCALE.
        String localeAsStr = settingsJsonObject.optString("locale", "ru");
        Locales locale;
        try {
            locale = Locales.valueOf(localeAsStr.toLowerCase());
        } catch (IllegalArgumentException e) {
            throw new WindowClientException(WindowClientExceptionCodes.INCORRECT_SETTINGS_LOCALE);
        }
        requestSettings.setLocale(locale);

        return requestSettings;
    }

    private List<SignableItem> mapSignableItems(JSONArray signableItemsArraySource) {
        List<SignableItem> signableItems = new ArrayList<>();
        // A missing or empty array yields an empty list, never null.
        if (signableItemsArraySource != null && !signableItemsArraySource.isEmpty()) {
            for (Object signableRawItem : signableItemsArraySource) {
                // Every element must be a JSON object, or the cast throws ClassCastException.
                JSONObject item = (JSONObject) signableRawItem;
                SignableItem signableItem = new SignableItem();
                // getString throws JSONException when id, name or content is missing, so these
                // three are required. contentType and spanId use optString and become empty
                // strings when absent.
                signableItem.setId(item.getString("id"));
                signableItem.setName(item.getString("name"));
                signableItem.setContent(item.getString("content"));
                signableItem.setContentType(item.optString("contentType"));
                signableItem.setSpanId(item.optString("spanId"));
                signableItems.add(signableItem);
            }
        }
        return signableItems;
    }

    private SignatureOperation mapSignatureOperation(JSONObject source) {
        // A missing or empty value returns null, which makes the operation optional. Otherwise
        // valueOf matches case-sensitively: "INITIAL" works, but "initial" raises
        // SIGNABLE_DATA_HAS_INCORRECT_SIGNATURE_OPERATION.
        String rawSignatureOperation = source.optString("signatureOperation", null);
        if (StringUtils.isEmpty(rawSignatureOperation)) {
            return null;
        }

        try {
            return SignatureOperation.valueOf(rawSignatureOperation);
        } catch (Exception ex) {
            throw new WindowClientException(WindowClientExceptionCodes.SIGNABLE_DATA_HAS_INCORRECT_SIGNATURE_OPERATION);
        }
    }
}
