// Stand-in for the MySpeed Server host: its results database, a folder of key=value files.
package myspeedserver.server;

import java.io.File;
import java.io.IOException;

public class Database
{
    /** The folder that holds the stored results. */
    private final File m_folder;

    /**
     * Opens the results folder.
     * @param folder the folder.
     */
    public Database(File folder)
    {
        m_folder = folder;
    }

    /**
     * Gets a stored result, kept in the file id-serverid.txt.
     * @param id the result's id.
     * @param serverid the id of the server that stored it.
     * @return the result, or null when there is none.
     */
    public DetailFile getDetailFile(long id, int serverid)
    {
        File file = new File(m_folder, id + "-" + serverid + ".txt");
        try
        {
            return file.isFile() ? new DetailFile(file) : null;
        }
        catch (IOException e)
        {
            Boot.appLog("Stored result not read from " + file + ": " + e);
            return null;
        }
    }
}
