/*
 * Writes one new contact into the device's PIM contact list. The name goes into the formatted-name
 * field and into slot 0 of the structured name array when the list supports them. Each phone
 * number that is not null is added as well.
 */
package unnamed;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public class ContactSaver {

	public static void saveContact(String name, String mobilePhone, String homePhone,
		String fax) throws Exception
	{
		ContactList list = null;
		try {
			PIM pim = PIM.getInstance();
			list = (ContactList)
				pim.openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);

			Contact contact = list.createContact();

			if (list.isSupportedField(Contact.FORMATTED_NAME)) {
				contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, name);
			}

			if (list.isSupportedArrayElement(Contact.NAME, 0)) {
				// The array must have the list's full NAME size. Only element 0 is filled, and the
				// other slots stay null.
				String[] names = new String[list.stringArraySize(Contact.NAME)];
				names[0] = name;

				contact.addStringArray(Contact.NAME, Contact.ATTR_NONE, names);
			}

			if (homePhone != null) {
				contact.addString(Contact.TEL, Contact.ATTR_HOME, homePhone);
			}

			if (mobilePhone != null) {
				contact.addString(Contact.TEL, Contact.ATTR_MOBILE, mobilePhone);
			}

			if (fax != null) {
				contact.addString(Contact.TEL, Contact.ATTR_FAX, fax);
			}

			contact.commit();
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// The list is closed whether or not the commit succeeded, and a failure while closing
			// is swallowed so it cannot replace the first exception.
			if (list != null) {
				try {
					list.close();
				} catch (Exception e) {}
			}
		}
	}

}
