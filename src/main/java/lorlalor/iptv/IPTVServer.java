/*
 * Runs the IPTV service: a control thread creates one IPTVServerPort listener per configured port
 * and then idles until stop ends it. It also keeps the table of sessions, keyed by id, which
 * clients fill through addSession and look up with getSession. reconfigure compares the current
 * address and ports with the ones the running thread bound, and restarts the service when they
 * differ.
 */
package lorlalor.iptv;

import com.visualware.util.U;

import java.net.DatagramSocket;
import java.util.Hashtable;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;

public class IPTVServer implements Runnable {

    private DatagramSocket[] m_server;
    private boolean m_bRunning;
    /**
     * Maps session id to IPTVSession. A Hashtable lets listener threads add and read entries
     * concurrently, and a repeated id replaces the earlier session.
     */
    private Hashtable m_idToSession = new Hashtable();
    private Thread m_thread;

    /**
     * Holds the address and ports as read when run last started; reconfigure compares against
     * them.
     */
    private String m_bindip;
    private int[] m_bindports;
    private IPTVServerPort[] m_isp;

    public IPTVServer() {
    }

    public void addSession(long id, int packets) {
        m_idToSession.put(new Long(id), new IPTVSession(packets));
    }

    public IPTVSession getSession(long id) {
        return ((IPTVSession) m_idToSession.get(new Long(id)));
    }

    public boolean isRunning() {
        return m_bRunning;
    }

    /**
     * When running, any change of address or port, or disabling, triggers stop then start. Because
     * start does nothing when disabled, disabling just stops the service.
     */
    public void reconfigure() {

        String bindip = INI.getServerAddress();
        if (bindip == null) bindip = "any/all";

        int bindport1 = IPTVINI.getIPTVServer1Port();
        int bindport2 = IPTVINI.getIPTVServer2Port();
        int bindport3 = IPTVINI.getIPTVServer3Port();

        boolean running = isRunning();
        boolean enabled = IPTVINI.isIPTVServerEnabled();

        if ((!running) && enabled) {
            start();
        } else if ((running) && ((!m_bindip.equals(bindip)) || (m_bindports[0] != bindport1) || (m_bindports[1] != bindport2) || (m_bindports[2] != bindport3) || (!enabled))) {
            stop();
            start();
        }
    }

    public void run() {
        setRunning(true);
        try {
            m_bindports = new int[]{IPTVINI.getIPTVServer1Port(), IPTVINI.getIPTVServer2Port(), IPTVINI.getIPTVServer3Port()};
            m_bindip = INI.getServerAddress();
            m_bindip = (m_bindip == null) ? "any/all" : m_bindip;
            // The socket array stays all null, because each IPTVServerPort opens its own socket on
            // its own thread.
            m_server = new DatagramSocket[m_bindports.length];
            m_isp = new IPTVServerPort[m_bindports.length];
            for (int i = 0; i < m_bindports.length; i++) {
                m_isp[i] = new IPTVServerPort(m_bindip, m_bindports[i], m_server[i], this);
            }
            while ((m_thread != null) && (m_bRunning)) {
                try {
                    Thread.sleep(5000);
                } catch (Exception ee) {
                }
            }
        } catch (Throwable t) {
            // ThreadDeath comes from the forced Thread.stop in stop(), so it is not logged.
            if (!(t instanceof ThreadDeath)) Boot.appLog("IPTV Download Server error: " + t);
        } finally {
            setRunning(false);
            m_thread = null;
            Boot.appLog("IPTV Download Server stopped");
        }
    }

    private void setRunning(boolean flag) {
        m_bRunning = flag;
        Boot.updateServerStatus();
    }

    public void start() {
        synchronized (this) {
            if (IPTVINI.isIPTVServerEnabled()) {
                stop();
                m_thread = new Thread(this, "MSS-IPTVServer");
                m_thread.start();
            }
        }
    }

    /**
     * Stops every port listener first, then ends the control thread by clearing the flag and
     * interrupting it. If run's finally block has not cleared m_thread after U.wait, the thread is
     * killed with Thread.stop.
     */
    public void stop() {
        synchronized (this) {
            if (m_thread != null) {
                try {
                    if (m_server != null) {
                        for (int i = 0; i < m_server.length; i++) {
                            m_isp[i].stop();
                        }
                    }
                } catch (Exception e) {
                }
                m_server = null;
                m_bRunning = false;         // ends the run loop,
                try {
                    m_thread.interrupt();   // waking it from its sleep
                } catch (Exception e) {
                }
            }
            U.wait(m_thread, 500);
            if (m_thread != null) {
                try {
                    m_thread.stop();
                } catch (Exception e) {
                }
            }
            setRunning(false);
        }
    }


}
