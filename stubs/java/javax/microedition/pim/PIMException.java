/*
 * Stand-in for the phone's JSR-75 PIM address book (javax.microedition.pim), which no registry
 * serves: the error that opening a list or committing a contact may raise.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException() {
    }

    public PIMException(String message) {
        super(message);
    }
}
