/*
 * Immutable holder of the five values entered for a trial registration. The country is a nested
 * value carrying only a code, and every getter returns the stored value unchanged.
 */
package com.solnotix.core.models.view;

/**
 * What the user entered in the trial registration dialog.
 */
public class RegistrationFields {
    private final String firstName;
    private final String lastName;
    private final String companyName;
    private final String email;
    private final Country country;

    /**
     * A country the user can pick, sent by its country code.
     */
    public static class Country {
        private final String countryCode;

        public Country(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }

    /**
     * No field is checked; null or empty entries are stored as given.
     */
    public RegistrationFields(String firstName, String lastName, String companyName, String email, Country country) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.companyName = companyName;
        this.email = email;
        this.country = country;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getEmail() {
        return email;
    }

    public Country getCountry() {
        return country;
    }
}
