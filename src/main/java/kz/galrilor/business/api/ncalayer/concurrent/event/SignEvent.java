/*
 * Immutable request to sign one item. It carries the item's position in the request, the content
 * with its type and span id, the signature operation and the callback that receives the outcome.
 */
package kz.galrilor.business.api.ncalayer.concurrent.event;

import kz.galrilor.business.api.ncalayer.model.SignatureOperation;

/**
 * Asks for one item to be signed; the result goes to the callback with the item's index.
 */
public class SignEvent implements Event {
    /**
     * Handed back to onSigningSuccess with the result so the receiver can put each signature at
     * its item's position; onSigningFailure gets only the exception, without this index.
     */
    private final int signableItemIndex;
    private final String content;
    private final String contentType;
    private final String spanId;
    private final SignatureOperation signatureOperation;
    /**
     * Called with exactly one outcome per event as the SigningCallback interface defines it:
     * success with index and result, or failure with the exception.
     */
    private final SigningCallback callback;

    public SignEvent(int signableItemIndex, String content, String contentType, String spanId,
                     SignatureOperation signatureOperation, SigningCallback callback) {
        this.signableItemIndex = signableItemIndex;
        this.content = content;
        this.contentType = contentType;
        this.spanId = spanId;
        this.signatureOperation = signatureOperation;
        this.callback = callback;
    }

    public int getSignableItemIndex() {
        return signableItemIndex;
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

    public SignatureOperation getSignatureOperation() {
        return signatureOperation;
    }

    public SigningCallback getCallback() {
        return callback;
    }
}
