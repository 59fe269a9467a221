/*
 * Writes a healthcheck response as a JSON object with a single boolean healthcheck field.
 */
package kz.galrilor.business.api.ncalayer.mapper;

import kz.galrilor.business.api.ncalayer.model.HealthcheckMethodResponse;
import kz.galrilor.business.api.ncalayer.vendor.commonslang3.BooleanUtils;

import org.json.JSONObject;

public class HealthcheckMethodResponseMapper {

    public JSONObject map(HealthcheckMethodResponse response) {
        JSONObject result = new JSONObject();
        // BooleanUtils.isTrue turns a null Boolean into false, so the field is true only when the
        // response holds TRUE.
        result.put("healthcheck", BooleanUtils.isTrue(response.getHealthcheck()));
        return result;
    }
}
