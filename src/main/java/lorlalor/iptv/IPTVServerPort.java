/*
 * Listens for UDP requests on one port and hands each received datagram to a new IPTVClient thread
 * that answers on the same socket. The constructor starts the listening thread at once. run binds
 * the socket on all addresses or on the configured one, then loops on receive until stop clears
 * m_bRun and closes the socket.
 */
package lorlalor.iptv;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import myspeedserver.server.Boot;

public class IPTVServerPort implements Runnable {

    private String m_ip;
    private int m_port;
    private DatagramSocket m_dgs;
    private static final int MAXBYTES = 8000;
    private IPTVServer m_iptv;
    private boolean m_bRun;
    private Thread m_thread;


    public IPTVServerPort(String ip, int port, DatagramSocket server, IPTVServer iptv) {
        m_ip = ip;
        m_port = port;
        // Whatever socket is passed here is replaced when run binds its own.
        m_dgs = server;
        m_iptv = iptv;
        m_bRun = true;
        m_thread = new Thread(this, "MSS-IPTVServer"+m_port);
        m_thread.start();
    }

    public void start() {
        synchronized (this) {
            if (IPTVINI.isIPTVServerEnabled()) {
                stop();
                m_bRun = true;
                m_thread = new Thread(this, "MSS-IPTVServer"+m_port);
                m_thread.start();
            }
        }
    }

    /**
     * Closing the socket makes a blocked receive throw, which lets the loop see m_bRun false. join
     * then waits for the thread to finish.
     */
    public void stop() {
        synchronized (this) {
            m_bRun = false;
            if (m_thread != null) {
                try {
                    m_dgs.close();
                } catch (Exception e) {
                }
                m_dgs = null;
                try {
                    m_thread.interrupt();
                } catch (Exception e) {
                }
                try {
                    m_thread.join();
                } catch (Exception e) {
                }
            }
            setRunning(false);
        }
    }

    private void setRunning(boolean flag) {
        Boot.updateServerStatus();
    }

    public void run() {
        setRunning(true);
        try {
            Boot.appLog("Attempting to start IPTV data stream download server (ip="+m_ip+", port="+m_port+")...");
            // The literal "any/all" selects the wildcard address; any other value is resolved and
            // bound as given.
            if ("any/all".equals(m_ip)) {
                m_dgs = new DatagramSocket(m_port);
            } else {
                m_dgs = new DatagramSocket(m_port, InetAddress.getByName(m_ip));
            }
        } catch (Exception e) {
            m_dgs = null;
            Boot.appLog("IPTV Download data stream server port in use (ip="+m_ip+", port="+m_port+")");
        }
        if (m_dgs != null) {
            Boot.appLog("IPTV download data stream server started (ip="+m_ip+", port="+m_port+")");
            while (m_bRun) {
                // Each datagram gets a fresh buffer, because the packet is handed to another
                // thread that reads it after this loop moves on.
                byte[] data = new byte[MAXBYTES];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                try {
                    m_dgs.receive(packet);
                    // Errors from receive, including the one after stop closes the socket, are
                    // swallowed, and the loop then rechecks m_bRun.
                    new Thread(new IPTVClient(packet, m_iptv, m_dgs), "MSS-IPTVClient"+m_port).start();
                } catch (Exception e) {
                }
            }
        } else {
            Boot.appLog("IPTV Download Server data stream could not start as no port is available (ip="+m_ip+", port="+m_port+")");
        }
        setRunning(false);
        m_thread = null;
        Boot.appLog("IPTV Download Server stopped (ip="+m_ip+", port="+m_port+")");
    }
}
