package common;

/**
 * An SMS handed to the app from outside (an sms:/smsto: intent): receiver and text.
 */
public class Messaging {

    /**
     * Public fields, unset until filled; any of them may be null.
     */
    public static class SmsInfo {
        public String name;
        public String number;
        public String body;
    }
}
