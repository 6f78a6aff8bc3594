/*
 * Stand-in for the phone's JSR-75 PIM address book (javax.microedition.pim), which no registry
 * serves. Only the members ContactSaver calls.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int stringArrayField, int stringArrayElement);

    int stringArraySize(int stringArrayField);
}
