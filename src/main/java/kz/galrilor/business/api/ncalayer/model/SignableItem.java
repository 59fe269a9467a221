/*
 * Mutable bean for one entry of the request's signableItems array, filled through setters.
 * CompactJwsSignedItem extends it, so a signed reply repeats id, name, content, contentType and
 * spanId next to the signature; the tests check these five come back unchanged.
 */
package kz.galrilor.business.api.ncalayer.model;

/**
 * One item of a signing request, as read from the request's signableItems array.
 */
public class SignableItem {

    private String id;
    private String name;
    private String content;
    private String contentType;
    /**
     * The signers pass this span id into the JWS header together with the content type.
     */
    private String spanId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }
}
