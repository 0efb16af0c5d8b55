// Stand-in for the MySpeed Server host: its settings, kept in a key=value file.
package myspeedserver.server;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class INI
{
    /** The settings file's path, set by the system property mss.ini. */
    private static final String m_path = System.getProperty("mss.ini", "mss.ini");

    /** The settings, read from the file when first asked for. */
    private static Properties m_settings;

    /**
     * Gets the settings, reading the file the first time.
     * @return the settings; empty when there is no file yet.
     */
    private static synchronized Properties settings()
    {
        if (m_settings == null)
        {
            m_settings = new Properties();
            try (InputStream in = new FileInputStream(m_path))
            {
                m_settings.load(in);
            }
            catch (IOException e)
            {
                Boot.appLog("No settings read from " + m_path + ": " + e);
            }
        }
        return m_settings;
    }

    /**
     * Stores a setting and saves the file.
     * @param key the setting's name.
     * @param value the setting's value.
     */
    private static synchronized void save(String key, String value)
    {
        settings().setProperty(key, value);
        try (OutputStream out = new FileOutputStream(m_path))
        {
            m_settings.store(out, "MySpeed Server settings");
        }
        catch (IOException e)
        {
            Boot.appLog("Settings not saved to " + m_path + ": " + e);
        }
    }

    /**
     * Gets a text setting.
     * @param key the setting's name.
     * @param def the value when the setting is absent or empty.
     * @return the setting's value.
     */
    public static String getValue(String key, String def)
    {
        String value = settings().getProperty(key, "").trim();
        return value.length() == 0 ? def : value;
    }

    /**
     * Gets a number setting.
     * @param key the setting's name.
     * @param def the value when the setting is absent or not a number.
     * @return the setting's value.
     */
    public static int getValue(String key, int def)
    {
        try
        {
            return Integer.parseInt(getValue(key, ""));
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    /**
     * Gets a yes/no setting.
     * @param key the setting's name.
     * @param def the value when the setting is absent.
     * @return the setting's value.
     */
    public static boolean getValue(String key, boolean def)
    {
        return Boolean.parseBoolean(getValue(key, "" + def));
    }

    /**
     * Stores a number setting.
     * @param key the setting's name.
     * @param value the setting's value.
     */
    public static void setValue(String key, int value)
    {
        save(key, "" + value);
    }

    /**
     * Stores a yes/no setting.
     * @param key the setting's name.
     * @param value the setting's value.
     */
    public static void setValue(String key, boolean value)
    {
        save(key, "" + value);
    }

    /**
     * Gets the address the server binds to.
     * @return the ServerAddress setting, or null for any address.
     */
    public static String getServerAddress()
    {
        return getValue("ServerAddress", (String) null);
    }
}
