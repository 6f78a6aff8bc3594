/*
 * Stand-in for the phone's JSR-75 PIM address book (javax.microedition.pim), which no registry
 * serves. Only the members ContactSaver calls; the constant values are those of JSR-75.
 */
package javax.microedition.pim;

public interface Contact {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;

    int ATTR_NONE = 0;
    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void commit() throws PIMException;
}
