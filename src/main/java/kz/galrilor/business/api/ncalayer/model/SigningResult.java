/*
 * Pairs a signature string with the form it is in, compact or JSON.
 */
package kz.galrilor.business.api.ncalayer.model;

public class SigningResult {

    private final SigningType type;
    private final String signature;

    /**
     * Private, so every result comes from compact or json, and each factory fixes the type to
     * match. The string itself is not checked against that form.
     */
    private SigningResult(SigningType type, String signature) {
        this.type = type;
        this.signature = signature;
    }

    public static SigningResult compact(String compactJws) {
        return new SigningResult(SigningType.COMPACT, compactJws);
    }

    public static SigningResult json(String jwsJson) {
        return new SigningResult(SigningType.JSON, jwsJson);
    }

    public SigningType getType() {
        return type;
    }

    public String getSignature() {
        return signature;
    }
}
