/*
 * Turns a JSON request string into an NCALayerClientRequest; apiVersion defaults to 2 and args may
 * be absent.
 */
package kz.galrilor.business.api.ncalayer.service;

import kz.galrilor.business.api.ncalayer.model.NCALayerClientRequest;

import org.json.JSONObject;

public class ModuleServicePorcessJsonParser
{
    public NCALayerClientRequest parseClientRequest(String json)
    {
        JSONObject obj = new JSONObject(json);
        int jsonApiVersion = obj.optInt("apiVersion", 2);
        // Throws JSONException when method is missing or not a string; malformed text already
        // fails in the constructor above.
        String jsonMethod = obj.getString("method");
        JSONObject jsonArgs = obj.optJSONObject("args");

        NCALayerClientRequest ncaLayerClientRequest = new NCALayerClientRequest();
        ncaLayerClientRequest.setApiVersion(jsonApiVersion);
        ncaLayerClientRequest.setMethod(jsonMethod);
        ncaLayerClientRequest.setArgs(jsonArgs);

        return ncaLayerClientRequest;
    }
}
