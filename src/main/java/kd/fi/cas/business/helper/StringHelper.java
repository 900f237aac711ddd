/*
 * Text helpers of the payment bill operations.
 */
package kd.fi.cas.business.helper;

public class StringHelper {

    /** The text cut to at most maxLength characters; null stays null. */
    public static String subString(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }
}
