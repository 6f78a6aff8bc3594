/*
 * Stand-in for the phone's JSR-75 PIM address book (javax.microedition.pim), which no registry
 * serves. Only the members ContactSaver calls. A committed contact is appended as a vCard-like text
 * to the file named by the system property "stubs.pim.file", or printed to System.out when the
 * property is not set.
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int WRITE_ONLY = 2;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
                public PIMList openPIMList(int pimListType, int mode) throws PIMException {
                    if (pimListType != CONTACT_LIST) {
                        throw new PIMException("Only the contact list is available");
                    }
                    return new TextContactList();
                }
            };
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
