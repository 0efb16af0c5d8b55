// Stand-in for the MySpeed Server host: the parameters of an HTTP request, built from a URL query.
package myspeedserver.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class KeyValueLine
{
    /** The values by key. */
    private final Hashtable<String, String> m_values = new Hashtable<String, String>();

    /**
     * Reads a URL query such as a=1&amp;b=x%20y.
     * @param query the query, or null for none.
     */
    public KeyValueLine(String query)
    {
        StringTokenizer pairs = new StringTokenizer(query == null ? "" : query, "&");
        while (pairs.hasMoreTokens())
        {
            String pair = pairs.nextToken();
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            m_values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * Gets a value.
     * @param key the key.
     * @return the value, or null when absent.
     */
    public String get(String key)
    {
        return m_values.get(key);
    }

    /**
     * Gets a value.
     * @param key the key.
     * @param def the value when absent.
     * @return the value.
     */
    public String get(String key, String def)
    {
        String value = get(key);
        return value == null ? def : value;
    }

    /**
     * Gets a number.
     * @param key the key.
     * @param def the number when absent or not a number.
     * @return the number.
     */
    public long get(String key, long def)
    {
        try
        {
            return Long.parseLong(get(key, "").trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }
}
