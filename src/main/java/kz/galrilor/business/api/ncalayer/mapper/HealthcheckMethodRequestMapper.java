/*
 * Builds a healthcheck request from JSON by reading only the ping flag, which becomes false when
 * it is missing or not readable as a boolean.
 */
package kz.galrilor.business.api.ncalayer.mapper;

import kz.galrilor.business.api.ncalayer.model.HealthcheckMethodRequest;

import org.json.JSONObject;

public class HealthcheckMethodRequestMapper {

    public HealthcheckMethodRequest map(JSONObject source) {
        HealthcheckMethodRequest methodRequest = new HealthcheckMethodRequest();
        methodRequest.setPing(source.optBoolean("ping", false));
        return methodRequest;
    }
}
