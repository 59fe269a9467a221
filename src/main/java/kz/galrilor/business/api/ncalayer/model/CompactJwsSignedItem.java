package kz.galrilor.business.api.ncalayer.model;

/**
 * One signed item in a compact-JWS response: the request item's fields plus its signature.
 */
public class CompactJwsSignedItem {

    private String id;
    private String name;
    private String content;
    private String contentType;
    private String spanId;
    private String signature;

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

    public String getSignature() {
        return signature;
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

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
