/*
 * Stand-in for the phone's JSR-75 PIM address book (javax.microedition.pim), which no registry
 * serves: the list type that PIM.openPIMList returns.
 */
package javax.microedition.pim;

public interface PIMList {
    void close() throws PIMException;
}
