/*
 * Holds the healthcheck result, which starts as true; HealthcheckMethodResponseMapper writes a
 * null value as false.
 */
package kz.galrilor.business.api.ncalayer.model;

public class HealthcheckMethodResponse {

    private Boolean healthcheck = true;

    public Boolean getHealthcheck() {
        return healthcheck;
    }

    public void setHealthcheck(Boolean healthcheck) {
        this.healthcheck = healthcheck;
    }
}
