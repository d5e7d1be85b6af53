package app.common;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import java.io.Serializable;
import java.util.List;

/**
 * The app's settings store as the controllers see it: the engine's configuration storage plus the
 * general and phone-specific settings and the country list.
 */
public interface AppSettingsStore extends IConfigurationStorage {

    String getGeneralString(String key, String defaultValue);

    void setGeneralString(String key, String value);

    boolean getGeneralBool(String key, boolean defaultValue);

    void setGeneralBool(String key, boolean value);

    void setPhoneString(String key, String value);

    /**
     * The countries sorted by name.
     */
    List getCountries();

    /**
     * Returns null for an unknown ISO code.
     */
    Country getCountryByIso(int isoCode);

    /**
     * Looks a country up by its two-letter code, e.g. a SIM country; null when unknown.
     */
    Country getCountryByTwoCharCode(String twoCharCode);

    /**
     * A country: its name, numeric ISO code and dialling prefix.
     */
    class Country implements Comparable<Country>, Serializable {
        /**
         * The fields are final, so a Country cannot change once built.
         */
        public final String name;
        public final int code;
        public final String dialCode;

        public Country(String name, int code, String dialCode) {
            this.name = name;
            this.code = code;
            this.dialCode = dialCode;
        }

        @Override
        public int compareTo(Country other) {
            return name.compareToIgnoreCase(other.name);
        }

        @Override
        public String toString() {
            // Gives the name alone, so a list of countries shows their names.
            return name;
        }
    }
}
