package app.common;

import GarleLin.UserAccount.UserAccount;

import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;

/**
 * The VoIP contacts that the engine reports for the account, and the types used to match a phone
 * number to a contact. SettingChangeRegistry keeps the contacts; ContactMatchService does the
 * matching.
 */
public interface VoipContacts {

    VoipContact[] getContacts();

    void addListener(ChangeListener listener);

    void removeListener(ChangeListener listener);

    void clear();

    void onVoipClientContact(String contactId, String displayName, String userName, String provider,
            int numberCount, String[] numbers, int[] numberTypes);

    interface ChangeListener {
        void onVoipContactsChanged(VoipContacts contacts);
    }

    interface MatchListener {
        /**
         * matches is null when nothing matched.
         */
        void onContactMatchResolved(MatchRequest request, ContactMatch[] matches);
    }

    /**
     * A request is itself the work to run, so it can be handed to a thread or executor. getNumber
     * gives the number being matched.
     */
    interface MatchRequest extends Runnable {
        String getNumber();
    }

    class ContactMatch {
        public String contactId;
        public String displayName;
        public String number;
        public String normalizedNumber;
        public Bitmap photo;
        public String lookupKey;

        public ContactMatch(String contactId, String displayName, String number, String normalizedNumber, Bitmap photo,
                String lookupKey) {
            this.contactId = contactId;
            this.displayName = displayName;
            this.number = number;
            this.normalizedNumber = normalizedNumber;
            this.photo = photo;
            this.lookupKey = lookupKey;
        }
    }

    /**
     * The engine gives one display name; its first word becomes firstName and the rest lastName.
     */
    class VoipContact {
        public String firstName;
        public String middleName = "";
        public String lastName;
        public Number[] numbers;
        private String displayName;

        public VoipContact(String contactId, String displayName, String userName, String provider, int numberCount,
                String[] numbers, int[] numberTypes) {
            // A null name becomes empty. Trimming first keeps a leading space from leaving
            // firstName empty.
            this.displayName = displayName != null ? displayName.trim() : "";
            // Splits at the first space only. For example, "Ann Marie Lee" gives firstName "Ann"
            // and lastName "Marie Lee", and a single word leaves lastName empty. middleName is
            // never set here.
            int space = this.displayName.indexOf(' ');
            this.firstName = space == -1 ? this.displayName : this.displayName.substring(0, space);
            this.lastName = space == -1 ? "" : this.displayName.substring(space + 1);
            // The smaller of numberCount and the array length is taken, so a count larger than the
            // array cannot overrun it. A null array gives no numbers. A negative numberCount makes
            // the array allocation throw.
            int count = numbers != null ? Math.min(numberCount, numbers.length) : 0;
            this.numbers = new Number[count];
            for (int i = 0; i < count; i++) {
                // A missing types array, or one shorter than numbers, gives type 0 to the numbers
                // it does not cover.
                int type = numberTypes != null && i < numberTypes.length ? numberTypes[i] : 0;
                this.numbers[i] = new Number(numbers[i], UserAccount.PhoneNumberType.parse(type));
            }
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * The name as keypad digits, for example "Ann" gives "266"; other characters are dropped.
         */
        public String getKeypadDigits() {
            // Digits already in the name are kept, and spaces and punctuation are removed; for
            // example, "Ann B." gives "2662".
            return PhoneNumberUtils.convertKeypadLettersToDigits(displayName).replaceAll("[^0-9]", "");
        }

        public static class Number {
            public String number;
            public UserAccount.PhoneNumberType type;

            public Number(String number, UserAccount.PhoneNumberType type) {
                this.number = number;
                this.type = type;
            }
        }
    }
}
