// Stand-in for the MySpeed Server host: a language string or setting that a plug-in hands to the applet.
package myspeedserver.server;

public class AppletConfigField
{
    private final String m_key;
    private final byte m_type;
    private final String m_value;
    private final boolean m_bAdvanced;

    /**
     * Creates an applet field.
     * @param key the field's key.
     * @param type the value's type.
     * @param value the default value.
     * @param advanced whether it is an advanced setting.
     */
    public AppletConfigField(String key, byte type, String value, boolean advanced)
    {
        m_key = key;
        m_type = type;
        m_value = value;
        m_bAdvanced = advanced;
    }
}
