/*
 * Container for loaded contacts, kept as a list of ContactEntry records with key, name, address,
 * phone numbers and tags. clone copies the list and each entry. fillNumberLists flattens the
 * entries into two parallel lists.
 */
package app.contacts;

import java.util.ArrayList;

public class ContactSyncCallback
        implements Cloneable {
    public ArrayList entries = new ArrayList();

    public ContactEntry newEntry() {
        return new ContactEntry();
    }

    public void clear() {
        entries.clear();
    }

    public Object clone() {
        ContactSyncCallback c = new ContactSyncCallback();
        for (int i = 0; i < entries.size(); ++i) {
            // Each entry is cloned, so adding or removing entries on the copy leaves the original
            // alone. The strings and list elements inside the entries are shared.
            c.entries.add(((ContactEntry) entries.get(i)).clone());
        }
        return c;
    }

    public class ContactEntry
            implements Cloneable {

        public String address = "";

        public String key = "";

        public String name = "";
        public ArrayList phoneNumbers = new ArrayList();

        public ArrayList tags = new ArrayList();

        public Object clone() {
            ContactEntry c = new ContactEntry();

            c.key = this.key;
            c.name = this.name;
            c.address = this.address;
            for (int i = 0; i < this.phoneNumbers.size(); ++i) {
                c.phoneNumbers.add(this.phoneNumbers.get(i));
            }
            for (int i = 0; i < this.tags.size(); ++i) {
                c.tags.add(this.tags.get(i));
            }
            return c;
        }
    }

    /**
     * Clears both output lists, then adds the entry's address once for each phone number, so index
     * i of addresses belongs to index i of phoneNumbers. Example: entry A with two numbers and B
     * with one gives a count of 3 and addresses [A, A, B]. An entry with no numbers adds nothing.
     */
    public int fillNumberLists(ArrayList addresses, ArrayList phoneNumbers) {
        int count = 0;
        for (int x = 0; x < entries.size(); ++x) {
            count += ((ContactEntry) entries.get(x)).phoneNumbers.size();
        }
        addresses.clear();
        phoneNumbers.clear();

        for (int x = 0; x < entries.size(); ++x) {
            for (int y = 0; y < ((ContactEntry) entries.get(x)).phoneNumbers.size(); ++y) {
                addresses.add(((ContactEntry) entries.get(x)).address);
                phoneNumbers.add(((ContactEntry) entries.get(x)).phoneNumbers.get(y));
            }
        }

        return count;
    }
}
