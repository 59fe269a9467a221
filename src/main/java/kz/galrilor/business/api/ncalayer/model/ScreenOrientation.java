/*
 * Plain holder for a screen orientation angle and a type string; both start null, and nothing here
 * checks their values.
 */
package kz.galrilor.business.api.ncalayer.model;

public class ScreenOrientation {

    private Float angle;

    private String type;

    public Float getAngle() {
        return angle;
    }

    public String getType() {
        return type;
    }

    public void setAngle(Float angle) {
        this.angle = angle;
    }

    public void setType(String type) {
        this.type = type;
    }
}
