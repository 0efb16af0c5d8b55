/*
 * Reads and writes the IPTV settings, the enable flag and three UDP ports, passing 554, 555 and
 * 556 as the port defaults.
 */
package lorlalor.iptv;

import myspeedserver.server.INI;

public class IPTVINI extends INI {

    public static int getIPTVServer1Port() {
        return getValue("IptvServer1Port", 554);
    }

    public static int getIPTVServer2Port() {
        return getValue("IptvServer2Port", 555);
    }

    public static int getIPTVServer3Port() {
        return getValue("IptvServer3Port", 556);
    }

    public static boolean isIPTVServerEnabled() {
        return getValue("IptvServerEnabled", true);
    }

    /**
     * The port setters clamp to 1–65535, so 0 is stored as 1 and 70000 as 65535.
     */
    public static void setIPTVServer1Port(int value) {
        setValue("IptvServer1Port", Math.min(65535, Math.max(1, value)));
    }

    public static void setIPTVServer2Port(int value) {
        setValue("IptvServer2Port", Math.min(65535, Math.max(1, value)));
    }

    public static void setIPTVServer3Port(int value) {
        setValue("IptvServer3Port", Math.min(65535, Math.max(1, value)));
    }

    public static void setIPTVServerEnabled(boolean value) {
        setValue("IptvServerEnabled", value);
    }
}
