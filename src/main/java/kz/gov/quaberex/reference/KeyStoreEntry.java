package kz.gov.quaberex.reference;

/**
 * Key store entry as shown to the user: the CN of the key's certificate.
 */
public class KeyStoreEntry {

    /**
     * Null when the certificate's subject has no CN, since getRdn then returns null.
     */
    private final String subjectCn;

    public KeyStoreEntry(String subjectCn) {
        this.subjectCn = subjectCn;
    }

    public String getSubjectCn() {
        return subjectCn;
    }
}
