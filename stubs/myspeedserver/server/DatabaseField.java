// Stand-in for the MySpeed Server host: a result column that a plug-in adds to the database.
package myspeedserver.server;

public class DatabaseField
{
    private final IPlugin m_plugin;
    private final String m_name;
    private final String m_displayName;
    private final String m_description;
    private final String m_units;
    private final short m_type;
    private final int m_good;
    private final int m_bad;
    private final boolean m_bHigherIsBetter;
    private final int m_decimals;

    /**
     * Creates a database field.
     * @param plugin the plug-in that owns it.
     * @param name the column's name.
     * @param displayName the name shown.
     * @param description what it holds.
     * @param units its units.
     * @param type the value's type.
     * @param good the threshold of a good value.
     * @param bad the threshold of a bad value.
     * @param higherIsBetter whether a higher value is better.
     * @param decimals the decimal places shown.
     */
    public DatabaseField(IPlugin plugin, String name, String displayName, String description, String units, short type, int good, int bad, boolean higherIsBetter, int decimals)
    {
        m_plugin = plugin;
        m_name = name;
        m_displayName = displayName;
        m_description = description;
        m_units = units;
        m_type = type;
        m_good = good;
        m_bad = bad;
        m_bHigherIsBetter = higherIsBetter;
        m_decimals = decimals;
    }
}
