/*
 * Answers one received UDP request of a stream test, on its own thread. processPacket reads a
 * two-byte type. A new-session request makes doNewSession register the session with the server,
 * acknowledge it, pace out data packets interval by interval through doData and close with
 * doFinished. An RTT request is echoed back by doSendRtt. Replies go to the sender's address and
 * port over the shared socket, and m_send counts the data packets sent so the finished packet can
 * report it.
 */
package lorlalor.iptv;

import com.visualware.util.U;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import myspeedserver.server.Boot;

public class IPTVClient implements Runnable {

    private DatagramPacket m_packet;

    private IPTVServer m_server;

    /**
     * Counts data packets whose send did not throw; the finished packet reports this count.
     */
    private int m_send;
    private long m_lstart;
    /**
     * Shared with the listener, so replies leave from the port the request reached.
     */
    private DatagramSocket m_dgs;

    private static final short TYPE_NEWSESSION = 1;
    private static final short TYPE_NEWSESSIONOK = 2;
    private static final short TYPE_DATA = 3;
    private static final short TYPE_FINISHED = 4;
    private static final short TYPE_RTT = 5;

    /** The most a session sends, whatever its request asks for: bytes for each ms of a round (100 Mbit/s). */
    private static final int MAXBYTESPERMS = 12500;
    /** The longest a session streams, in ms. */
    private static final int MAXSESSIONMS = 60000;

    public IPTVClient(DatagramPacket packet, IPTVServer server, DatagramSocket dgs) {
        m_packet = packet;
        m_server = server;
        m_send=0;
        m_dgs = dgs;
    }


    /**
     * Writes a 30-byte header (type, session id, interval index, index within interval, running
     * number, time offset), then packetSize bytes of pattern taken from startind. Returns the next
     * pattern offset. A failed send is dropped and not counted.
     */
    private int doData(InetAddress inetaddress, int port, long sessionId, int packetSize, int seconds, int packetNoInSecond, int packetNo, byte[] random, int startind) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        byte[] bArray;

        bArray = new byte[packetSize];
        startind = copyRandom(bArray, random, startind);

        out.writeShort(TYPE_DATA);
        out.writeLong(sessionId);
        out.writeInt(seconds);      // second number (starts at 0)
        out.writeInt(packetNoInSecond);        // packet number in second (starts at 0)
        out.writeInt(packetNo);         // packet number in sequence (starts at 1)
        out.writeLong(U.time()  - m_lstart);     // time offset since session start
        out.write(bArray);

        bArray = baos.toByteArray();
        baos.close();
        DatagramPacket dg = new DatagramPacket(bArray, bArray.length, inetaddress, port);
        try {
            m_dgs.send(dg);
            m_send++;
        } catch (Exception e) {
        }
        return startind;
    }

    private void doFinished(DataInputStream in, InetAddress inetaddress, int port, long sessionId) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        out.writeShort(TYPE_FINISHED);
        out.writeLong(sessionId);
        out.writeInt(m_send);

        byte[] bArray = baos.toByteArray();
        baos.close();
        DatagramPacket dg = new DatagramPacket(bArray, bArray.length, inetaddress, port);
        try {
            m_dgs.send(dg);
        } catch (IOException e) {
        }
    }

    private void doSendRtt(DataInputStream in, InetAddress inetaddress, int port, short sRtt) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        out.writeShort(TYPE_RTT);
        out.writeShort(sRtt);

        byte[] bArray = baos.toByteArray();
        baos.close();
        DatagramPacket dg = new DatagramPacket(bArray, bArray.length, inetaddress, port);
        try {
            m_dgs.send(dg);
        } catch (IOException e) {
        }
    }


    private static byte[] getRandom(int nbr) {
        byte b[] = new byte[nbr];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (Math.random() * 256);
        }
        return b;
    }

    /**
     * Copies pattern cyclically from startind and returns the offset after the last byte copied.
     * Example: with pattern length 10, to length 4 and startind 8, it copies pattern bytes 8, 9,
     * 0, 1 and returns 2.
     */
    private static int copyRandom(byte[] to, byte[] pattern, int startind) {
        for (int i = 0; i < to.length; i++) {
            to[i] = pattern[(i + startind) % pattern.length];
        }
        return (startind + to.length) % pattern.length;
    }


    /**
     * Example: an interval field of 10 gives msPerInterval 100, so at most 600 rounds and
     * 1,250,000 bytes per round. Packet size 1000 with rate 125000 then sends 125 packets every
     * 100 ms.
     */
    private void doNewSession(DataInputStream in, InetAddress inetaddress, int port) throws IOException {
        long sessionId = in.readLong();
        int packetSize = in.readInt();      // bytes per packet
        int bytesPerSecond = in.readInt();
        int msPerInterval = 1000 / Math.min(in.readInt(), 1000);     // at least 1
        // Each loop round below lasts msPerInterval, so this cap keeps the whole stream within
        // MAXSESSIONMS.
        int seconds = Math.min(in.readInt(), MAXSESSIONMS / msPerInterval);

        packetSize = Math.min(packetSize, MAXBYTESPERMS * msPerInterval);
        // The rate is capped per round and divided by packet size, rounding down, with at least
        // one packet per round.
        int ppsec = (Math.min(bytesPerSecond, MAXBYTESPERMS * msPerInterval) / packetSize);
        if (ppsec < 1) ppsec = 1;
        m_server.addSession(sessionId, seconds);

        // One random pattern of at most a million bytes serves the whole stream; longer streams
        // repeat it through copyRandom.
        int max = packetSize * ppsec * seconds;
        max = Math.min(1000000, max);
        byte randoms[] = getRandom(max);
        int startind = 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        out.writeShort(TYPE_NEWSESSIONOK);
        out.writeLong(sessionId);

        byte[] bArray = baos.toByteArray();
        baos.close();

        DatagramPacket dg = new DatagramPacket(bArray, bArray.length, inetaddress, port);
        try {
            m_dgs.send(dg);
        } catch (IOException e) {
        }

        int n = 1;
        m_lstart = U.time();

        // If sending overran the round, the negative sleep throws and is swallowed, so the next
        // round starts at once.
        for (int i = 0; i < seconds; i++) {
            long lstart = U.time();
            for (int q = 0; q < ppsec; q++) {
                startind = doData(inetaddress, port, sessionId, packetSize, i, q, n++, randoms, startind);
            }
            long lstop = U.time();
            long lsleep = msPerInterval - (lstop - lstart);
            try {
                Thread.sleep(lsleep);
            } catch (Exception e) {
            }
        }

        doFinished(in, inetaddress, port, sessionId);
    }

    
    /**
     * Types other than new-session and RTT are ignored. The length test checks the whole receive
     * buffer from getData, not the number of bytes received. Any exception is printed and ends
     * this handler.
     */
    private void processPacket() {
        try {

            int port = -1;
            InetAddress inetaddress = null;
            DataInputStream in = null;
            byte[] by = m_packet.getData();
            if (by.length > 10) {
                in = new DataInputStream(new ByteArrayInputStream(by));
                short type = in.readShort();
                if (type == TYPE_NEWSESSION) {
                    inetaddress = m_packet.getAddress();
                    port = m_packet.getPort();
                    doNewSession(in, inetaddress, port);
                } else if (type == TYPE_RTT) {
                    short srtt = in.readShort();
                    inetaddress = m_packet.getAddress();
                    port = m_packet.getPort();
                    doSendRtt(in, inetaddress, port, srtt);
                }
            } else {
                Boot.appLog("IPTVClient.processPacket() by[] length=" + by.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void run() {
        processPacket();
    }
}
