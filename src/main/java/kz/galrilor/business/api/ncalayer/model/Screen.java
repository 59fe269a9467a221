/*
 * Holds the device pixel ratio, which stays null unless the request mapper read a positive value.
 */
package kz.galrilor.business.api.ncalayer.model;

public class Screen {

    private Float devicePixelRatio;

    public Float getDevicePixelRatio() {
        return devicePixelRatio;
    }

    public void setDevicePixelRatio(Float devicePixelRatio) {
        this.devicePixelRatio = devicePixelRatio;
    }
}
