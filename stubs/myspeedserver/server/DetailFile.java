// Stand-in for the MySpeed Server host: one stored test result, read from a key=value file.
package myspeedserver.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DetailFile
{
    /** The result's keys and values. */
    private final Properties m_keys = new Properties();

    /**
     * Reads a stored result.
     * @param file the key=value file.
     * @throws IOException when the file cannot be read.
     */
    public DetailFile(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            m_keys.load(in);
        }
    }

    /**
     * Gets a key's value.
     * @param key the key.
     * @return the value, or null when absent.
     */
    public String getKey(String key)
    {
        return m_keys.getProperty(key);
    }
}
