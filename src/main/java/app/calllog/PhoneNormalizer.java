package app.calllog;

/**
 * A phone number as it was given, together with a normalized form used to compare numbers that
 * are written in different ways.
 */
public class PhoneNormalizer {

    /**
     * Shared instance for a missing number; normalized, it is "".
     */
    public static final PhoneNormalizer EMPTY = new PhoneNormalizer("");

    private final String number;
    private final String normalized;

    public PhoneNormalizer(String number) {
        // Null is kept as "", so getNumber never returns null.
        this.number = number != null ? number : "";
        this.normalized = normalize(this.number);
    }

    /**
     * Keeps only the digits and drops leading zeros, so "+49 30 1234567", "0049301234567" and
     * "030 1234567" all end in "301234567". Null gives "".
     */
    public static String normalize(String number) {
        if (number == null) {
            return "";
        }
        // A number of only zeros, such as "000", normalizes to "".
        return number.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
    }

    public String getNumber() {
        return number;
    }

    public String getNormalized() {
        return normalized;
    }

    public boolean isEmpty() {
        // Tests the number as given, so "+" is not empty although its normalized form is "".
        return number.isEmpty();
    }

    /**
     * Compares the normalized form with an already normalized number; 0 means equal.
     */
    public int compareNumber(String normalizedNumber) {
        // A text comparison, not a numeric one: "10" sorts before "9".
        return normalized.compareTo(normalizedNumber);
    }

    /**
     * Equal normalized forms match. Forms longer than 4 digits also match when one ends with the
     * other, for example a national and an international way of writing one number.
     */
    public boolean matches(PhoneNormalizer other) {
        String otherNormalized = other.getNormalized();
        if (normalized.contentEquals(otherNormalized)) {
            return true;
        }
        // The length limit keeps short or empty forms from matching every number that ends in
        // them; "" would otherwise match all.
        return normalized.length() > 4 && otherNormalized.length() > 4
                && (normalized.endsWith(otherNormalized) || otherNormalized.endsWith(normalized));
    }

    @Override
    public String toString() {
        return number;
    }
}
