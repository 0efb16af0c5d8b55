// Stand-in for the MySpeed Server host: its number formatting.
package myspeedserver.server;

import java.util.Locale;

public class Util
{
    /**
     * Formats a number with two decimal places.
     * @param value the number.
     * @return the text, such as 1.50.
     */
    public static String twoDP(float value)
    {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
