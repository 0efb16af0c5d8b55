// Stand-in for the MySpeed Server host: the base of every plug-in, with the members the host calls.
package myspeedserver.server;

import java.util.Vector;

public abstract class IPlugin
{
    /** Whether the host has started this plug-in. */
    private boolean m_bEnabled;

    /**
     * Tells whether the plug-in is in use.
     * @return true once the host has started the plug-in, until it shuts it down.
     */
    public boolean isEnabled()
    {
        return m_bEnabled;
    }

    /**
     * Marks the plug-in as started or stopped by the host.
     * @param enabled true when started.
     */
    void setEnabled(boolean enabled)
    {
        m_bEnabled = enabled;
    }

    /**
     * Starts the plugin.
     * @return true if it started.
     */
    protected abstract boolean startup();

    /**
     * Stops the plugin.
     * @return true if it stopped.
     */
    protected abstract boolean shutdown();

    /**
     * Starts the plugin's server.
     * @return true if it started.
     */
    public abstract boolean startServer();

    /**
     * Stops the plugin's server.
     * @return true if it stopped.
     */
    public abstract boolean stopServer();

    /**
     * Answers an HTTP request.
     * @param client the client that asked.
     * @param url the path asked for.
     * @param params the query's parameters.
     * @param cookies the request's cookies.
     * @param groupnames the groups of the client's user.
     * @param bytesPerPeriod true when graphs are not served.
     * @return the response, or null when the plugin does not handle the path.
     */
    public abstract HttpResponse getHttpResponse(MySpeedClient client, String url, KeyValueLine params, Vector cookies, Vector groupnames, boolean bytesPerPeriod);

    /**
     * Gets the admin settings.
     * @return the keys and their values, or null.
     */
    public abstract String[][] getServerConfig();

    /**
     * Stores the admin settings sent from the settings page.
     * @param params the values sent.
     */
    public abstract void setServerConfig(KeyValueLine params);

    /**
     * Applies changed admin settings.
     */
    public abstract void reconfigureServer();
}
