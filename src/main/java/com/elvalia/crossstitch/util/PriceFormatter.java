/*
 * Turns amounts into display text: coin counts get comma grouping, and a store price string is cut
 * down to whatever comes before its first digit.
 */
package com.elvalia.crossstitch.util;

import java.util.Locale;

/**
 * Text for coin amounts and store prices.
 */
public class PriceFormatter {

    /** A coin amount with grouping, for example 4000 as "4,000". */
    public static String format(int amount) {
        // Locale.US keeps the group separator a comma whatever the device locale, so 1000 always
        // reads "1,000".
        return String.format(Locale.US, "%,d", amount);
    }

    /** The currency part in front of the number of a store price, for example "$" of "$4.99". */
    public static String currencyOf(String price) {
        int i = 0;
        // A price with no digit is returned whole, and an empty price gives an empty result.
        while (i < price.length() && !Character.isDigit(price.charAt(i))) {
            i++;
        }
        return price.substring(0, i);
    }
}
