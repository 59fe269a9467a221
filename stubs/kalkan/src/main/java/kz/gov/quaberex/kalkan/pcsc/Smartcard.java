// Stand-in for the ID-card reader's card handle. The reader is a device that can't be had: the
// terminal name is read as the path of a PKCS#12 file that plays the card's contents.
package kz.gov.quaberex.kalkan.pcsc;

public class Smartcard {

    private final String storeName;
    private final String terminalName;

    public Smartcard(String storeName, String terminalName) {
        this.storeName = storeName;
        this.terminalName = terminalName;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getTerminalName() {
        return terminalName;
    }
}
