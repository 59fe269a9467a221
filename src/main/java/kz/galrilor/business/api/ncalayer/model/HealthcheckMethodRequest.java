/*
 * Carries the ping flag from HealthcheckMethodRequestMapper, which stores false rather than null
 * when ping is absent.
 */
package kz.galrilor.business.api.ncalayer.model;

public class HealthcheckMethodRequest {

    private Boolean ping;

    public Boolean getPing() {
        return ping;
    }

    public void setPing(Boolean ping) {
        this.ping = ping;
    }
}
