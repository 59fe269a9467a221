/*
 * Holds the outcome of a CMS signature check. It combines the signature's own validity with the
 * signer certificate's VerifyX509CertifcateResult, plus an optional timestamp token set
 * separately.
 */
package kz.gov.quaberex.provider.utils.verifier;

import kz.gov.quaberex.kalkan.tsp.TimeStampToken;

/**
 * Класс предстовляет результат проверки CMS подписи
 */
public class VerifyCMSSignatureResult {

    private boolean valid = true;

    private VerifyX509CertifcateResult verifyX509CertifcateResult;

    private TimeStampToken tsToken;


    public VerifyCMSSignatureResult(VerifyX509CertifcateResult verifyX509CertifcateResult, boolean valid) {
        this.verifyX509CertifcateResult = verifyX509CertifcateResult;

        // Stores the AND of the given flag and the certificate result's validity; with a null
        // certificate result, the given flag is used alone.
        this.valid = (verifyX509CertifcateResult != null) ? valid && verifyX509CertifcateResult.isValid() : valid;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public VerifyX509CertifcateResult getVerifyX509CertifcateResult() {
        return verifyX509CertifcateResult;
    }

    /**
     * Replacing the certificate result does not recompute valid; use setValid if needed.
     */
    public void setVerifyX509CertifcateResult(VerifyX509CertifcateResult verifyX509CertifcateResult) {
        this.verifyX509CertifcateResult = verifyX509CertifcateResult;
    }

    public TimeStampToken getTsToken() {
        return tsToken;
    }

    public void setTsToken(TimeStampToken tsToken) {
        this.tsToken = tsToken;
    }
}
