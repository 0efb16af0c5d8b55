// Stand-in for the MySpeed Server host: the client connection that asked for a page.
package myspeedserver.server;

import java.util.Vector;

public class MySpeedClient
{
    /**
     * Checks the client's access to a page. The host refuses by writing an answer itself;
     * this stand-in has no access control and lets every request through.
     * @param groupnames the groups of the client's user.
     * @param url the path asked for.
     * @param permission the permission the page needs.
     * @return the bytes written when access was refused, here always 0.
     */
    public int doPermission(Vector groupnames, String url, int permission)
    {
        return 0;
    }
}
