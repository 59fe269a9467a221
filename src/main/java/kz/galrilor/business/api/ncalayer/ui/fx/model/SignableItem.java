/*
 * View model for one row of the signing window's document list. Id, name, content, content type
 * and span id are fixed at construction; only the signed flag and the signature can change, and
 * they are set when the item is signed. The test reads getName to check that the list shows "Doc
 * 1" and "Doc 2" in request order.
 */
package kz.galrilor.business.api.ncalayer.ui.fx.model;

/**
 * An item shown in the signing window; status and signature are set once it is signed.
 */
public class SignableItem {
    private final String id;
    private final String name;
    /**
     * Given at construction, so an item can be listed as already signed; it is the only state
     * besides signature that changes afterwards.
     */
    private boolean signedStatus;
    private final String content;
    private final String contentType;
    private final String spanId;
    /**
     * Stays null until setSignature is called; it is not a constructor argument.
     */
    private String signature;

    public SignableItem(String id, String name, boolean signedStatus, String content, String contentType, String spanId) {
        this.id = id;
        this.name = name;
        this.signedStatus = signedStatus;
        this.content = content;
        this.contentType = contentType;
        this.spanId = spanId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSignedStatus() {
        return signedStatus;
    }

    public void setSignedStatus(boolean signedStatus) {
        this.signedStatus = signedStatus;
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

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
