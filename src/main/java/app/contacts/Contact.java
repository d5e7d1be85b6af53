/*
 * Contact holds one address-book entry for the contact list: names, photos, favorite and selection
 * flags, and a set of ContactNumber values. Numbers added through addPhoneNumber or addNumber are
 * formatted at once by formatNumberIfLoggedOn, which yields "" unless an activity's application is
 * found and its user is logged on. formatNumber applies the current country's number plan between
 * CLock's myLock and myUnlock. compareTo puts favorites first and then defers to compareByName,
 * which puts selected contacts first and then sorts by name.
 */
package app.contacts;

import GarleLin.CLock;
import GarleLin.NumberPlan.ApplyNumberPlan;
import GarleLin.NumberPlan.NumberPlan;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.graphics.Bitmap;

import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import shared.MobileVoip.MobileApplication;

import logging.Logger;

/**
 * ContactNumber does not override equals, so the phoneNumbers HashSet keeps every added number,
 * even an identical one. The order from getNumberEntries is unspecified.
 */
public class Contact
        implements Comparable {
    public boolean selected;
    private String accountLabel;
    private String company;
    private String sortName;
    private Bitmap thumbnail;
    private ContactType kind;
    private Bitmap photo;
    private String title;
    private Boolean starred;
    private Boolean hidden;
    private HashSet phoneNumbers;
    private String id;
    private String keypadDigits;
    private boolean national;
    private String lookupKey;
    private String lastCall;

    public Contact() {
        this.phoneNumbers = new HashSet();
        // starred starts unset so that the first setFavorite call decides it.
        this.starred = null;
        this.hidden = false;
        this.thumbnail = null;
    }

    /**
     * Returns "" in five cases: null or empty input, no current country (-1), a null plan, or any
     * Throwable. A Throwable is logged under CONTACTDATA rather than passed on. keepLocalPrefix
     * goes straight to NumberPlan.ApplyNumberPlan.
     */
    public static String formatNumber(String phoneNumber, boolean keepLocalPrefix)
    {
        if ((phoneNumber == null) || (phoneNumber.isEmpty())) {
            return "";
        }

        String result = "";
        // myUnlock sits in finally, so it runs on every path, including thrown errors.
        CLock.getInstance().myLock();
        try
        {
            int countryId = UserAccount.getInstance().GetCurrentCountryCode();
            if (countryId != -1)
            {
                ApplyNumberPlan plan = NumberPlan.ApplyNumberPlan(phoneNumber, countryId, false, 0, null, keepLocalPrefix);
                if (plan != null) {
                    result = plan.getPhoneNumber();
                }
            }
        }
        catch (Throwable e)
        {
            Logger.log("CONTACTDATA", e.toString());
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
        return result;
    }

    public static String formatNumberIfLoggedOn(String phoneNumber) {
        MobileApplication app = null;

        // The current activity is preferred and lastActivity is the fallback; with neither, the
        // result is "".
        BaseActivity activity = BaseActivity.current;
        if (activity == null) {
            activity = BaseActivity.lastActivity;
        }
        if (activity != null) {
            app = activity.getVoipApplication();
        }

        // Unlike formatNumber, this reaches the number plan only when the user state is LoggedOn.
        if ((phoneNumber == null) || (phoneNumber.isEmpty()) || (app == null) || (app.userAccountListener.getUserState() != IUserAccount.UserState.LoggedOn)) {
            return "";
        }

        return formatNumber(phoneNumber, false);
    }

    public ContactNumber addPhoneNumber(String phoneNumber) {
        // The label is "" here. The formatted text is fixed when the number is added and is not
        // recomputed if the login state changes later.
        ContactNumber contactNumber = new ContactNumber(phoneNumber, "", formatNumberIfLoggedOn(phoneNumber));
        this.phoneNumbers.add(contactNumber);
        return contactNumber;
    }

    public ContactNumber addNumber(String phoneNumber, String label) {
        ContactNumber contactNumber = new ContactNumber(phoneNumber, label, formatNumberIfLoggedOn(phoneNumber));
        this.phoneNumbers.add(contactNumber);
        return contactNumber;
    }

    public void setSmallPhoto(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Only the first call sets the flag freely; after that a call can turn it off but never back
     * on. Example: setFavorite(true), then setFavorite(false) leaves false, and a later
     * setFavorite(true) still leaves false.
     */
    public void setFavorite(boolean starred) {
        if (this.starred == null)
        {
            this.starred = starred;
        }
        else {
            if (!starred) {
                this.starred = false;
            }
        }
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Selected contacts sort before unselected ones. Within the same selection state, names
     * compare case-insensitively through toLowerCase. A null sortName on the other contact puts
     * this one after it, unless both are null.
     */
    public int compareByName(Contact other) {
        if (this.selected == other.selected) {

            if(other.sortName == null)
                return this.sortName == null ? 0 : 1;
            if(this.sortName == null)
                return -1;
            return this.sortName.toLowerCase().compareTo(other.sortName.toLowerCase());
        }
        return this.selected ? -1 : 1;

    }



    /**
     * Favorites sort before the other contacts, so the contact list shows them as a block on top.
     */
    public int compareTo(Object o) {
        Contact other = (Contact) o;
        // When the favorite states differ, the favorite sorts first (-1 for this). Equal states
        // fall through to selection and then name.
        if (isFavorite() != other.isFavorite()) {
            return isFavorite() ? -1 : 1;
        }
        return compareByName(other);
    }

    public ContactType getType() {
        return kind;
    }

    public String getAccountLabel() {
        return accountLabel;
    }

    /**
     * Returns a fresh array, so changing the array does not change the set. The entries inside are
     * the same objects as in the set.
     */
    public ContactNumber[] getNumberEntries() {
        ContactNumber[] contactArray = new ContactNumber[this.phoneNumbers.size()];
        this.phoneNumbers.toArray(contactArray);
        return contactArray;
    }

    public Bitmap getLargePhoto() {
        return photo;
    }

    public String getName() {
        return sortName;
    }

    public ArrayList<String> getNumbers() {
        return getNumbersWithOptions(false);
    }

    /**
     * With false each number is trimmed of surrounding whitespace; with true number.number is
     * returned untouched. Null entries and null numbers are skipped, so the list can be shorter
     * than getNumberEntries.
     */
    public ArrayList getNumbersWithOptions(boolean convertFormatToRaw) {
        ArrayList numbers = new ArrayList();

        Iterator it = this.phoneNumbers.iterator();
        while (it.hasNext()) {
            Contact.ContactNumber number = (Contact.ContactNumber) it.next();
            if ((number != null) && (number.number != null)) {
                if (convertFormatToRaw) {
                    numbers.add(number.number);
                } else {
                    numbers.add(number.number.trim());
                }
            }
        }

        return numbers;
    }

    public Bitmap getSmallPhoto() {
        return this.thumbnail;
    }

    public String getCompany() {
        return this.company;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasLargePhoto() {
        return photo != null;
    }

    public boolean hasSmallPhoto() {
        return thumbnail != null;
    }

    public boolean isSelected() {
        return selected;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setSource(ContactType kind) {
        this.kind = kind;
    }

    public void setAccountLabel(String accountLabel) {
        this.accountLabel = accountLabel;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public void setLargePhoto(Bitmap photo) {
        this.photo = photo;
    }

    public void setName(String sortName) {
        this.sortName = sortName;
    }

    /**
     * A null starred, meaning setFavorite was never called, counts as not favorite.
     */
    public boolean isFavorite() {
        return starred != null && starred;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeypadDigits() {
        return keypadDigits;
    }

    public void setKeypadDigits(String keypadDigits) {
        this.keypadDigits = keypadDigits;
    }

    public void setNational(boolean national) {
        this.national = national;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public boolean hasLastCall() {
        return lastCall != null;
    }

    public String getLastCall() {
        return lastCall;
    }

    /**
     * number is the raw string, label is the caller's label or "", and formatted is what
     * formatNumberIfLoggedOn returned when the entry was created.
     */
    public static class ContactNumber {

        public ContactNumber(String number, String label, String formatted) {
            this.label = label;
            this.number = number;
            this.formatted = formatted;
        }

        public String formatted;

        public String label;

        public String number;
    }

    public enum ContactType {
        Unknown(0),
        Phone(1),
        Voip(2);

        private final int code;

        ContactType(int code) {
            this.code = code;
        }

        /**
         * Codes other than 1 and 2, including 0 and any unlisted value, map to Unknown.
         */
        public static ContactType fromValue(int code) {
            switch (code) {
                case 1:
                    return Phone;
                case 2:
                    return Voip;
            }
            return Unknown;
        }

        public int getValue() {
            return this.code;
        }
    }
}
