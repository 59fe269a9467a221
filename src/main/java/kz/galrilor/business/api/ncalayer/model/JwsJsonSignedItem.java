/*
 * One signed result in JWS JSON form, pairing an item id and spanId with its jws string;
 * JwsJsonMethodResponseMapper writes out all three fields as they are.
 */
package kz.galrilor.business.api.ncalayer.model;

public class JwsJsonSignedItem {

    private String id;
    private String spanId;
    private String jws;

    public String getId() {
        return id;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getJws() {
        return jws;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public void setJws(String jws) {
        this.jws = jws;
    }
}
