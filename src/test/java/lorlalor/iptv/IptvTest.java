/*
 * Tests the iptv plug-in end to end on the loopback address. startHost picks three free UDP ports,
 * writes them to IPTVINI and loads the plug-in through Boot; each test then talks to those ports
 * with raw big-endian datagrams, or calls the plug-in's HTTP and settings methods directly. The
 * ports and the plug-in are static and shared by every test, so the settings test puts the
 * original ports back before it ends.
 */
package lorlalor.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import myspeedserver.server.Boot;
import myspeedserver.server.HttpResponse;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in as the host starts it, on free ports of 127.0.0.1 (settings: target/test-classes/mss.ini).
 */
public class IptvTest
{
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static int[] m_ports;
    private static iptv m_plugin;

    @BeforeClass
    public static void startHost() throws Exception
    {
        // The ports are picked before the settings are written, because loadPlugin starts the
        // servers on whatever ports IPTVINI holds at that moment.
        m_ports = freePorts(3);
        IPTVINI.setIPTVServerEnabled(true);
        IPTVINI.setIPTVServer1Port(m_ports[0]);
        IPTVINI.setIPTVServer2Port(m_ports[1]);
        IPTVINI.setIPTVServer3Port(m_ports[2]);
        m_plugin = (iptv) Boot.loadPlugin("lorlalor.iptv.iptv");
        for (int port : m_ports)
        {
            // Tests begin only once each port echoes a probe, so none of them races the servers'
            // start.
            assertTrue("port " + port + " answers", answers(port));
        }
    }

    @AfterClass
    public static void stopHost()
    {
        Boot.unloadPlugin(m_plugin);
    }

    @Test
    public void streamSessionSendsEveryRoundAndKeepsARecord() throws Exception
    {
        try (DatagramSocket client = client(2000))
        {
            send(client, m_ports[1], newSession(77L, 100, 300, 20, 3));     // 3 rounds, 50 ms apart, of 3 packets

            DataInputStream in = data(receive(client));
            assertEquals(2, in.readShort());
            assertEquals(77L, in.readLong());
            for (int round = 0; round < 3; round++)
            {
                for (int packet = 0; packet < 3; packet++)
                {
                    byte[] data = receive(client);
                    in = data(data);
                    assertEquals(3, in.readShort());
                    assertEquals(77L, in.readLong());
                    assertEquals(round, in.readInt());
                    assertEquals(packet, in.readInt());
                    // The last int counts packets across the whole session, from 1: round 2,
                    // packet 1 gives 2 * 3 + 1 + 1 = 8.
                    assertEquals(round * 3 + packet + 1, in.readInt());
                    assertTrue(in.readLong() >= 0);
                    // The header is short 2 + long 8 + three ints 12 + long 8 = 30 bytes, so the
                    // rest must be the 100 bytes per packet asked for.
                    assertEquals(100, data.length - 30);
                }
            }
            in = data(receive(client));
            assertEquals(4, in.readShort());
            assertEquals(77L, in.readLong());
            // The closing message carries the total sent: 3 rounds of 3 packets is 9.
            assertEquals(9, in.readInt());
        }

        // The server object is a private field of the plug-in, so reflection is the only way to
        // reach its sessions here.
        Field server = iptv.class.getDeclaredField("m_iptvServer");
        server.setAccessible(true);
        IPTVSession session = ((IPTVServer) server.get(m_plugin)).getSession(77L);
        assertNotNull(session);
        session.addData(1);
        DataInputStream record = data(session.getDataPage(12));
        assertEquals(-1, record.readInt());
        assertTrue(record.readInt() >= 0);
        assertEquals(-1, record.readInt());
        // Twelve bytes are the three ints read above, and a page size of 100 still returns only
        // those 12.
        assertEquals("a page holds no more than the record", 12, session.getDataPage(100).length);
    }

    @Test
    public void rttProbeIsEchoedWhileASessionStreams() throws Exception
    {
        try (DatagramSocket client = client(2000))
        {
            send(client, m_ports[2], newSession(78L, 100, 100, 1, 2));      // 2 rounds, 1 s apart
            assertEquals(2, data(receive(client)).readShort());
            // The probe goes from a separate socket while session 78 is still between its two
            // rounds, 1 s apart, so the echo is checked during streaming.
            assertEquals(Short.valueOf((short) 4321), rtt(m_ports[2], (short) 4321, 1000));
        }
    }

    @Test
    public void adminSettingsMoveAndCloseThePorts() throws Exception
    {
        int moved = freePorts(1)[0];
        String others = "&iptvport2=" + m_ports[1] + "&iptvport3=";
        // Port 70000 lies past the UDP range and comes back as 65535; row 1 of getServerConfig
        // holds the values, with "checked" for allowiptvtest=yes.
        m_plugin.setServerConfig(new KeyValueLine("allowiptvtest=yes&iptvport1=" + moved + others + "70000"));
        assertArrayEquals(new String[] {"checked", "" + moved, "" + m_ports[1], "65535"}, m_plugin.getServerConfig()[1]);
        assertEquals(moved, ((Object[]) m_plugin.getMSSOptions()[1])[0]);

        m_plugin.setServerConfig(new KeyValueLine("allowiptvtest=yes&iptvport1=" + moved + others + m_ports[2]));
        m_plugin.reconfigureServer();
        assertTrue(answers(moved));
        // After reconfiguring, the first server has moved, so its old port gives no echo within
        // 300 ms.
        assertNull(rtt(m_ports[0], (short) 1, 300));

        m_plugin.setServerConfig(new KeyValueLine("iptvport1=" + moved + others + m_ports[2]));
        // Leaving allowiptvtest out of the settings clears the checkbox, and after reconfiguring
        // no server answers, whether on the moved port or an unchanged one.
        assertEquals("", m_plugin.getServerConfig()[1][0]);
        m_plugin.reconfigureServer();
        assertNull(rtt(moved, (short) 1, 300));
        assertNull(rtt(m_ports[1], (short) 1, 300));

        // The original ports and the test switch are restored, so later tests find all three ports
        // answering again.
        m_plugin.setServerConfig(new KeyValueLine("allowiptvtest=yes&iptvport1=" + m_ports[0] + others + m_ports[2]));
        m_plugin.reconfigureServer();
        for (int port : m_ports)
        {
            assertTrue(answers(port));
        }
    }

    @Test
    public void iptvTableListsTheStoredStreams()
    {
        HttpResponse table = page("/iptvtable", "id=1001&serverid=0&format=excel");
        assertEquals(200, table.status);
        assertEquals("application/vnd.ms-excel", table.contentType);
        String text = new String(table.body, StandardCharsets.UTF_8);
        // Frame 2 has no stored values and is listed with a dash in each column.
        assertTrue(text, text.startsWith("Stream 1\r\nFrame #\tJitter\tBytes\tSequence\r\n0\t1.50\t1400\ty\r\n1\t2.25\t2800\ty\r\n2\t-\t-\t-\r\n3\t3.00\t1400\tn\r\n"));
        assertTrue(text, text.endsWith("Stream 2\r\nFrame #\tJitter\tBytes\tSequence\r\n0\t0.50\t160\ty\r\n1\t0.75\t160\ty\r\n"));
        assertEquals("text/plain", page("/iptvtable", "id=1001").contentType);
        // An id with no stored result gives 404 rather than an empty table.
        assertEquals(404, page("/iptvtable", "id=999").status);
    }

    @Test
    public void graphDrawsTheStoredJitter() throws Exception
    {
        HttpResponse graph = page("/graph.gif", "id=1001&w=400&h=200");
        assertEquals(200, graph.status);
        assertEquals("image/gif", graph.contentType);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(graph.body));
        assertEquals(400, image.getWidth());
        assertEquals(200, image.getHeight());
        // The two colours are the RGB values of VoIPGraph's JITTER_COLOR (0, 64, 192) and
        // SEQUENCE_COLOR (224, 0, 0).
        assertTrue("jitter line", hasColour(image, 0x0040C0));
        assertTrue("sequence marks", hasColour(image, 0xE00000));

        image = ImageIO.read(new ByteArrayInputStream(page("/graph.gif", "id=1002&w=120&h=90&r=n").body));
        assertEquals(120, image.getWidth());
        assertTrue("jitter line", hasColour(image, 0x0040C0));
        // With r=n the image must hold no pixel of the sequence-mark colour.
        assertFalse("no sequence marks", hasColour(image, 0xE00000));
        assertEquals(404, page("/graph.gif", "id=999").status);
    }

    private static HttpResponse page(String url, String query)
    {
        // The request skips HTTP and goes straight to the plug-in, with no cookies, no groups and
        // bytesPerPeriod false.
        return m_plugin.getHttpResponse(new MySpeedClient(), url, new KeyValueLine(query), new Vector(), new Vector(), false);
    }

    private static boolean hasColour(BufferedImage image, int rgb)
    {
        for (int x = 0; x < image.getWidth(); x++)
        {
            for (int y = 0; y < image.getHeight(); y++)
            {
                // getRGB puts alpha in the top byte, so it is masked off before the colour is
                // compared.
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static int[] freePorts(int count) throws Exception
    {
        DatagramSocket[] sockets = new DatagramSocket[count];
        int[] ports = new int[count];
        for (int a = 0; a < count; a++)
        {
            // All the sockets stay open until every port is read, so the count returned holds
            // distinct ports.
            sockets[a] = new DatagramSocket(0, LOOPBACK);
            ports[a] = sockets[a].getLocalPort();
        }
        for (DatagramSocket socket : sockets)
        {
            socket.close();
        }
        return ports;
    }

    /** Waits up to 5 s for a port to echo an RTT probe. */
    private static boolean answers(int port) throws Exception
    {
        // 25 tries of 200 ms each make up the 5 s; each try sends a new value from a new socket.
        for (int a = 0; a < 25; a++)
        {
            if (rtt(port, (short) a, 200) != null)
            {
                return true;
            }
        }
        return false;
    }

    /** Sends an RTT probe: the echoed value, or null when none came within the timeout. */
    private static Short rtt(int port, short value, int timeout) throws Exception
    {
        try (DatagramSocket client = client(timeout))
        {
            // Four bytes: message type 5 as a big-endian short, then the value's high byte and low
            // byte.
            send(client, port, new byte[] {0, 5, (byte) (value >> 8), (byte) value});
            DataInputStream in = data(receive(client));
            // A reply that is not type 5 fails the test instead of being returned as an echo.
            assertEquals(5, in.readShort());
            return in.readShort();
        }
        catch (SocketTimeoutException e)
        {
            return null;
        }
    }

    /** A NEWSESSION request. */
    private static byte[] newSession(long id, int bytesPerPacket, int bytesPerRound, int roundsPerSecond, int rounds) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The request is type 1, then the long id and four ints, 26 bytes in all.
        out.writeShort(1);
        out.writeLong(id);
        out.writeInt(bytesPerPacket);
        out.writeInt(bytesPerRound);
        out.writeInt(roundsPerSecond);
        out.writeInt(rounds);
        return bytes.toByteArray();
    }

    private static DatagramSocket client(int timeout) throws Exception
    {
        DatagramSocket client = new DatagramSocket(0, LOOPBACK);
        client.setSoTimeout(timeout);
        return client;
    }

    private static void send(DatagramSocket client, int port, byte[] data) throws Exception
    {
        client.send(new DatagramPacket(data, data.length, LOOPBACK, port));
    }

    private static byte[] receive(DatagramSocket client) throws Exception
    {
        // Datagrams longer than 8000 bytes are cut short; copyOf trims the buffer to the length
        // received, so callers can check the real size.
        DatagramPacket packet = new DatagramPacket(new byte[8000], 8000);
        client.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private static DataInputStream data(byte[] bytes)
    {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }
}
