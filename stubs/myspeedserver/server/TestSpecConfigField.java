// Stand-in for the MySpeed Server host: a test setting that a plug-in offers.
package myspeedserver.server;

public class TestSpecConfigField
{
    private final IPlugin m_plugin;
    private final String m_name;
    private final int m_type;
    private final String m_defaultValue;

    /**
     * Creates a test setting.
     * @param plugin the plug-in that owns it.
     * @param name the setting's name.
     * @param type the value's type.
     * @param defaultValue the default value.
     */
    public TestSpecConfigField(IPlugin plugin, String name, int type, String defaultValue)
    {
        m_plugin = plugin;
        m_name = name;
        m_type = type;
        m_defaultValue = defaultValue;
    }
}
