/*
 * Stand-in for the phone's JSR-75 PIM address book (javax.microedition.pim), which no registry
 * serves. The contact list behind PIM.openPIMList: a committed contact is appended as a
 * vCard-like text to the file named by the system property "stubs.pim.file", or printed to
 * System.out when the property is not set.
 */
package javax.microedition.pim;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

class TextContactList implements ContactList {
    /** Contact.NAME has five elements in JSR-75: family, given, other, prefix, suffix. */
    private static final int NAME_SIZE = 5;

    public Contact createContact() {
        return new TextContact();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL;
    }

    public boolean isSupportedArrayElement(int stringArrayField, int stringArrayElement) {
        return stringArrayField == Contact.NAME && stringArrayElement >= 0 && stringArrayElement < NAME_SIZE;
    }

    public int stringArraySize(int stringArrayField) {
        if (stringArrayField != Contact.NAME) {
            throw new IllegalArgumentException("Not a string array field: " + stringArrayField);
        }
        return NAME_SIZE;
    }

    /**
     * Closing does nothing in this stub, so the list stays usable afterwards; in JSR-75 a closed
     * list makes later calls throw PIMException.
     */
    public void close() {
    }

    static synchronized void store(String text) throws PIMException {
        String file = System.getProperty("stubs.pim.file");
        if (file == null || file.length() == 0) {
            System.out.print(text);
            System.out.flush();
            return;
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            w.write(text);
        } catch (IOException e) {
            throw new PIMException("Writing the address book failed: " + e.getMessage());
        }
    }

    private static class TextContact implements Contact {
        private final StringBuilder lines = new StringBuilder();

        public void addString(int field, int attributes, String value) {
            if (field == FORMATTED_NAME) {
                lines.append("FN:").append(value).append("\n");
            } else if (field == TEL) {
                lines.append("TEL");
                if ((attributes & ATTR_HOME) != 0) lines.append(";HOME");
                if ((attributes & ATTR_MOBILE) != 0) lines.append(";CELL");
                if ((attributes & ATTR_FAX) != 0) lines.append(";FAX");
                lines.append(":").append(value).append("\n");
            } else {
                throw new IllegalArgumentException("Unsupported field: " + field);
            }
        }

        public void addStringArray(int field, int attributes, String[] value) {
            if (field != NAME) {
                throw new IllegalArgumentException("Unsupported field: " + field);
            }
            lines.append("N:");
            for (int i = 0; i < value.length; i++) {
                if (i > 0) lines.append(';');
                if (value[i] != null) lines.append(value[i]);
            }
            lines.append("\n");
        }

        /**
         * Commit here only passes the contact's lines to store as text; in JSR-75 it saves the
         * contact into the device's contact list.
         */
        public void commit() throws PIMException {
            store("BEGIN:VCARD\n" + lines + "END:VCARD\n");
        }
    }
}
