/*
 * Holds the outcome of an XML signature check: a validity flag, an id, the signed XML text and a
 * nested certificate-check result. Callers fill it through setters, and toString renders it as a
 * multi-line summary.
 */
package kz.gov.quaberex.provider.utils.verifier;

public class VerifyXMLSignatureResult {

    private boolean valid;

    private String id;

    private VerifyX509CertifcateResult verifyX509CertifcateResult;

    private String xmlDataAsString;

    /**
     * Starts as valid, so the flag stays true unless a caller sets it false.
     */
    public VerifyXMLSignatureResult() {
        this.valid = true;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public VerifyX509CertifcateResult getVerifyX509CertifcateResult() {
        return verifyX509CertifcateResult;
    }

    public void setVerifyX509CertifcateResult(VerifyX509CertifcateResult verifyX509CertifcateResult) {
        this.verifyX509CertifcateResult = verifyX509CertifcateResult;
    }

    public String getXmlDataAsString() {
        return xmlDataAsString;
    }

    public void setXmlDataAsString(String xmlDataAsString) {
        this.xmlDataAsString = xmlDataAsString;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Uses the platform line separator, so the output differs between Windows and Unix.
        String NEW_LINE = System.getProperty("line.separator");
        sb.append(this.getClass().getName()).append(" Object {").append(NEW_LINE);
        // A null or empty id or XML text is left out of the output, while the valid flag is always
        // printed.
        if (this.id != null && !this.id.isEmpty())
            sb.append("\tid: ").append(this.id).append(NEW_LINE);
        if (this.xmlDataAsString != null && !this.xmlDataAsString.isEmpty())
            sb.append("\txmlDataAsString: ").append(this.xmlDataAsString).append(NEW_LINE);
        if (this.verifyX509CertifcateResult != null)
            sb.append(this.verifyX509CertifcateResult.toString(1)).append(NEW_LINE);
        sb.append("\tvalid xml siganture: ").append(this.valid).append(NEW_LINE);
        sb.append("}");

        return sb.toString();
    }
}
