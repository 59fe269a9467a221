/*
 * Holds one client call: an API version number, a method name and its arguments kept as a raw
 * JSONObject.
 */
package kz.galrilor.business.api.ncalayer.model;

import org.json.JSONObject;

public class NCALayerClientRequest {

    /**
     * Being a primitive int, this is 0 until set.
     */
    private int apiVersion;
    private String method;
    private JSONObject args;

    public int getApiVersion() {
        return apiVersion;
    }

    public String getMethod() {
        return method;
    }

    public JSONObject getArgs() {
        return args;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setArgs(JSONObject args) {
        this.args = args;
    }
}
