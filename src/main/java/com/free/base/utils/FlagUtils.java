/*
 * Derives a flag image URL and a localised country name from a country code, both through Locale.
 */
package com.free.base.utils;

import java.util.Locale;

public final class FlagUtils {

    private FlagUtils() {
    }

    /**
     * URL of the flag image for a two-letter country code.
     */
    public static String getFlagUrl(String countryCode) {
        // Lower-cased in the English locale so the result does not depend on the device language.
        // A null code gives a URL with an empty code.
        String code = countryCode == null ? "" : countryCode.toLowerCase(Locale.ENGLISH);
        return "https://flagcdn.com/w80/" + code + ".png";
    }

    /**
     * The country's name in the device language, e.g. "US" gives "United States".
     */
    public static String getCountryName(String countryCode) {
        if (countryCode == null) {
            return "";
        }
        // The name is given in the default display locale.
        return new Locale("", countryCode).getDisplayCountry();
    }
}
