/*
 * Contract for one named call: it receives the call's JSON arguments and returns the result
 * object.
 */
package kz.galrilor.business.api.ncalayer.service.method;

import org.json.JSONObject;

public interface MethodHandler {
    Object invoke(JSONObject args);
}
